/*
 * Turns a flow of node state and optional table data pairs into NodeStateWithData values by
 * routing every pair through a NodeStateWithDataMapper wrapped around the downstream collector.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.core.table.TableData
import ai.garrovio.graph.nodes.base.NodeStateWithData
import ai.garrovio.types.graph.NodeState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decorates [flow] to include data unwrapping through [NodeStateWithDataMapper]
 */
internal class NodeStateWithDataFlow(
    private val flow: Flow<Pair<NodeState, TableData?>>,
) : Flow<NodeStateWithData>
{
    override suspend fun collect(collector: FlowCollector<NodeStateWithData>)
    {
        // A fresh mapper is built on each collect call, so each downstream collector gets its own
        // wrapper.
        flow.collect(NodeStateWithDataMapper(collector))
    }
}
