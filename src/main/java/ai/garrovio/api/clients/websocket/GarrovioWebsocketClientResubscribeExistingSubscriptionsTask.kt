/*
 * Replays the given subscription requests into client.shareRequestFlow in list order, each logged
 * at debug. An empty list emits nothing, and the scope argument is unused.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Re-emits every existing subscription request into the shared request flow.
 */
internal class GarrovioWebsocketClientResubscribeExistingSubscriptionsTask(
    private val subscriptions: List<GarrovioWebsocketRequest>,
    private val client: GarrovioWebsocketClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        subscriptions
            .forEach { request ->
                GarrovioWebsocketClient.logger.debug { "Re-subscribe after reconnect: $request" }
                // Nothing is added to currentSubscriptions here, unlike
                // GarrovioWebsocketClientSubscribeTask, which adds the request after emitting it.
                client.shareRequestFlow.emit(request)
            }
    }
}
