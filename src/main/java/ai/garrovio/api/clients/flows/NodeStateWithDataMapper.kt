/*
 * Adapts a collector of node-state and table pairs into one of NodeStateWithData by unpacking each
 * pair, logging it and wrapping it before passing it straight to the downstream collector.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.core.table.TableData
import ai.garrovio.graph.nodes.base.NodeStateWithData
import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the flow, maps to [NodeStateWithData], emits downstream
 */
internal class NodeStateWithDataMapper(
    private val downstream: FlowCollector<NodeStateWithData>
) : FlowCollector<Pair<NodeState, TableData?>>
{
    /**
     * The call suspends until downstream.emit returns, so a slow downstream also slows the
     * upstream flow.
     */
    override suspend fun emit(value: Pair<NodeState, TableData?>) =
        value.run {

            val (state, data) = value
            FlowsClient.logger.debug { "${state::class.simpleName}(fetchId=${state.effectiveFetchId}) data unwrapped" }
            // A null table is passed through unchanged; this last expression is the value handed
            // to let.
            NodeStateWithData( state, data )

        }.let { downstream.emit(it) }
}
