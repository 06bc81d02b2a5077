/*
 * A lazy log text for a completed subscription, built from the request's toString only when
 * invoked.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest

class GarrovioWebsocketClientSubscribeCompleteMessage(private val request: GarrovioWebsocketRequest): () -> Any {
    override fun invoke(): Any = "Websocket complete subscription: ${request}"
}
