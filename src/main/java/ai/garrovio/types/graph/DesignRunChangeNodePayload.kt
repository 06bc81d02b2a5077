package ai.garrovio.types.graph

import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

/** A node of a flow changed in the design run. */
@Serializable
data class DesignRunChangeNodePayload(
    val flowId: FlowId,
    val node: Node,
)
