/*
 * A lazy log text for a starting subscription, built from the payload's toString only when
 * invoked.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload

class GarrovioWebsocketClientSubscribeInitMessage(private val payload: GarrovioWebsocketRequestPayload): () -> Any {
    override fun invoke(): Any = "Websocket initialize subscription: ${payload}"
}
