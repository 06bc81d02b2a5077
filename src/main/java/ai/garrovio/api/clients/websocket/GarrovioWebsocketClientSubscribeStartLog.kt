/*
 * A start action for a subscription result flow, shaped like a Flow.onStart action. It logs the
 * request at debug level and emits nothing, so collection proceeds unchanged.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.flow.FlowCollector

class GarrovioWebsocketClientSubscribeStartLog(private val request: GarrovioWebsocketRequest): suspend (FlowCollector<GarrovioSubscriptionResult>) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<GarrovioSubscriptionResult>) {
        GarrovioWebsocketClient.logger.debug { "Websocket start subscription: ${request}" }
    }
}
