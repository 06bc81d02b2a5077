/*
 * Websocket request payload that names a flow, a node id and an update mode.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name sets the wire label, so renaming or moving the class does not change it.
 */
@Serializable
@SerialName("DesignRunExternalCallPayload")
data class DesignRunExternalCallPayload(
    val flowId: FlowId,
    val nodeId: NodeId,
    val updateMode: UpdateMode,
) : GarrovioWebsocketRequestPayload
