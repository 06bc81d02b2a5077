/*
 * Turns an untyped flow into a flow of GraphAndMemoryChangeSet by casting each element to the
 * flow-graph payload and emitting its data without wrapping it, keeping no state between elements.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload
import ai.garrovio.graph.GraphAndMemoryChangeSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts SubscribeFlowGraphChangeResultPayload flow to GraphAndMemoryChangeSet flow
 */
class FlowGraphChangedFlowMap(
    private val source: Flow<Any?>
) : Flow<GraphAndMemoryChangeSet> {

    override suspend fun collect(collector: FlowCollector<GraphAndMemoryChangeSet>) {
        // The upstream flow is collected only when this flow is collected, and each emit suspends
        // until the downstream collector has handled that element.
        source.collect { change ->
            val response = change as SubscribeFlowGraphChangeResultPayload
            val graphAndMemoryChanges = response.data
            collector.emit(graphAndMemoryChanges)
        }
    }
}
