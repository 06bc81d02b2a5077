/*
 * Subscribes once the client is ready. It first waits out the initialization flow, then emits the
 * request into shareRequestFlow, and finally records it in currentSubscriptions. The scope
 * argument is unused, and the payload only appears in the wait's label text.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect

class GarrovioWebsocketClientSubscribeTask(private val client: GarrovioWebsocketClient, private val payload: GarrovioWebsocketRequestPayload, private val request: GarrovioWebsocketRequest): suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Calling collect() with no action runs the initialization flow to its end, so the request
        // cannot be sent before initialization finishes.
        client.awaitInitialization("subscribe : $payload").collect()

        client.shareRequestFlow.emit(request)
        // The request is recorded only after emit returns, and the completion handlers later
        // remove the same request from currentSubscriptions.
        client.currentSubscriptions.add(request)
    }
}
