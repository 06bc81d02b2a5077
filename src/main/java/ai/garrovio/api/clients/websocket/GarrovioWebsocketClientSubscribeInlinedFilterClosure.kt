package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GarrovioWebsocketClientSubscribeInlinedFilterClosure(private val source: Flow<GarrovioSubscriptionResult>, private val request: GarrovioWebsocketRequest): Flow<GarrovioSubscriptionResult> {
    override suspend fun collect(collector: FlowCollector<GarrovioSubscriptionResult>) {
        source.collect(GarrovioWebsocketClientSubscribeInlinedFilterClosure1x2(collector, request))
    }
}
