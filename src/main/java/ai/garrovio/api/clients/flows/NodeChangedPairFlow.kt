/*
 * Adapts a flow of raw node state-with-data values into a flow of node state and optional table
 * data pairs. Each collect call wraps the downstream collector, client, node id and flow id in a
 * new NodeChangedTableDataCollector, which receives every upstream value. Nothing is read from the
 * source until collect is called.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.core.table.TableData
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decorates [flow] to map its values through [NodeChangedTableDataCollector]
 */
internal class NodeChangedPairFlow(
    private val flow: Flow<NodeStateWithDataRaw>,
    private val client: FlowsClient,
    private val nodeId: NodeId,
    private val flowId: FlowId,
) : Flow<Pair<NodeState, TableData?>>
{
    /**
     * The expression body returns whatever flow.collect returns, so upstream completion and any
     * exception thrown while collecting reach the caller unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Pair<NodeState, TableData?>>) = flow.collect( NodeChangedTableDataCollector(collector, client, nodeId, flowId) )
}
