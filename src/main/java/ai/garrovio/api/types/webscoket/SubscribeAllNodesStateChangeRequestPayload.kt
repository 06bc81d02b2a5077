/*
 * Serializable websocket request payload carrying only a FlowId; it inherits withReplayCache as
 * true because it does not override it.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("SubscribeAllNodesStateChangeRequestPayload")
@Serializable
public data class SubscribeAllNodesStateChangeRequestPayload(public val flowId: FlowId) : GarrovioWebsocketRequestPayload {
    public companion object
}
