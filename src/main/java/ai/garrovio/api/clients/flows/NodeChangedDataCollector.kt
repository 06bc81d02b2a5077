/*
 * Unwraps each node-state-change payload and forwards only its data to a downstream collector.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw

import kotlinx.coroutines.flow.FlowCollector

internal class NodeChangedDataCollector(
        private val downstream: FlowCollector<NodeStateWithDataRaw>,
    ) : FlowCollector<SubscribeNodeStateChangeResultPayload> {

        override suspend fun emit(value: SubscribeNodeStateChangeResultPayload) {


            // Suspends until downstream accepts the data, so the source waits on the consumer.
            downstream.emit(value.data)
        }
    }
