/*
 * Turns a flow of websocket requests into a Unit flow whose collection sends each request through
 * the client.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedRequestFlow(
    private val source: Flow<GarrovioWebsocketRequest>,
    private val client: GarrovioWebsocketClient
) : Flow<Unit> {

    override suspend fun collect(
        collector: FlowCollector<Unit>
    ) {
        // Sending happens only while this flow is collected, one request at a time in source
        // order.
        source.collect(MappedRequestCollector(collector, client))
    }
}
