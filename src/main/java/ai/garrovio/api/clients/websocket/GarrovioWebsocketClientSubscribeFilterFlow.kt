/*
 * A flow over a shared result source that keeps only results whose request equals this request,
 * using GarrovioWebsocketClientSubscribeFilterCollector. Results for other requests are dropped,
 * not buffered, and each collect starts a new collection of the source.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResult
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GarrovioWebsocketClientSubscribeFilterFlow(private val source: Flow<GarrovioSubscriptionResult>, private val request: GarrovioWebsocketRequest): Flow<GarrovioSubscriptionResult> {
    override suspend fun collect(collector: FlowCollector<GarrovioSubscriptionResult>) {
        source.collect(GarrovioWebsocketClientSubscribeFilterCollector(collector, request))
    }
}
