/*
 * Serializable websocket request pairing a client message type with a payload, empty when omitted.
 */
package ai.garrovio.api.types.webscoket

import kotlinx.serialization.Serializable

@Serializable
public data class GarrovioWebsocketRequest(
    public val messageType: WebsocketClientMessages,
    public val payload: GarrovioWebsocketRequestPayload = EmptyRequestPayload,
) {
    public companion object
}
