package ai.garrovio.api.clients.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedRequestFlow<T>(
    private val source: Flow<T>,
    private val client: GarrovioWebsocketClient
) : Flow<Unit> {

    override suspend fun collect(
        collector: FlowCollector<Unit>
    ) {
        source.collect(MappedRequestCollector(collector, client))
    }
}
