/*
 * Presents a payload flow as a flow of raw node state; each collect call re-collects the source
 * through an unwrapping collector.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NodeChangedDataFlow(
        private val source: Flow<SubscribeNodeStateChangeResultPayload>,
    ) : Flow<NodeStateWithDataRaw> {

        override suspend fun collect(collector: FlowCollector<NodeStateWithDataRaw>) {
            // Nothing is caught here, so errors from either side propagate to the caller.
            source.collect(NodeChangedDataCollector(collector))
        }
    }
