/*
 * A serializable websocket request payload that names one node inside one flow by their
 * identifiers.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails unless both are present.
 */
@Serializable
@SerialName("ResetTableDataCache")
data class ResetTableDataCache(
    val flowId: FlowId,
    val nodeId: NodeId,
): GarrovioWebsocketRequestPayload
