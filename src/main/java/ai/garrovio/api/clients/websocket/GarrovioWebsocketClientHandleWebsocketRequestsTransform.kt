/*
 * Wires a request flow to HandleWebsocketRequestsCollector. Each invoke collects thisTransform and
 * hands every request to a collector built from the downstream collector and the client. Its type
 * also fits the block of the flow builder.
 */
package ai.garrovio.api.clients.websocket

import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the request flow through [HandleWebsocketRequestsCollector] into the given downstream collector.
 */
class GarrovioWebsocketClientHandleWebsocketRequestsTransform(
    private val thisTransform: Flow<GarrovioWebsocketRequest>,
    private val client: GarrovioWebsocketClient
) : suspend (FlowCollector<GarrovioWebsocketRequest>) -> Unit {
    override suspend fun invoke(downstream: FlowCollector<GarrovioWebsocketRequest>) {
        // This suspends until the source flow completes or the collection is cancelled.
        thisTransform.collect(HandleWebsocketRequestsCollector(downstream, client))
    }
}
