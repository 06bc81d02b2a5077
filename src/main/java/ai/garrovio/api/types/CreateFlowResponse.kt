/*
 * Serializable result of creating a flow: always a flow id, with an optional node id and job run
 * descriptor.
 */
package ai.garrovio.api.types

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

@Serializable
data class CreateFlowResponse(
    val flowId: FlowId,
    val nodeId: NodeId? = null,
    val jobRunDescriptor: JobRunDescriptor? = null,
)
