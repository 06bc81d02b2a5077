/*
 * Turns an untyped flow into a flow of NodeStates: each upstream element is cast to the all-nodes
 * payload and its data wrapped, giving one emission per element.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.graph.nodes.base.NodeStates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeResultPayload

/**
 * Converts SubscribeAllNodesStateChangeResultPayload flow to NodeStates flow
 */
class AllNodesChangedFlowMap(
    private val source: Flow<Any?>
) : Flow<NodeStates> {

    override suspend fun collect(collector: FlowCollector<NodeStates>) {
        // If an element is null or of another type, the cast throws and collection stops.
        source.collect { change ->
            val payload = change as SubscribeAllNodesStateChangeResultPayload
            val nodeStates = NodeStates(payload.data)
            collector.emit(nodeStates)
        }
    }
}
