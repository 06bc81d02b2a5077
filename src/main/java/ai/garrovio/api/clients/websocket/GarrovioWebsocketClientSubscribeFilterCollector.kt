package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transform collector that passes through only messages that relate to the specified request.
 */
class GarrovioWebsocketClientSubscribeFilterCollector(
    private val downstream: FlowCollector<GarrovioSubscriptionResult>,
    private val request: GarrovioWebsocketRequest
) : FlowCollector<GarrovioSubscriptionResult> {
    override suspend fun emit(value: GarrovioSubscriptionResult) {
        // Matched by equality of GarrovioWebsocketRequest; results of other subscriptions on the
        // same source are dropped without notice.
        if (value.request != request) return
        downstream.emit(value)
    }
}
