/*
 * A lazy log message built from the node state's runtime simple class name and its
 * effectiveFetchId, computed only when invoked.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.types.graph.NodeState

internal class FlowsClientNodeChangedFlowRawDataMessage(private val nodeState: NodeState) : () -> Any
{
    override fun invoke(): Any = "${nodeState::class.simpleName}(fetchId=${nodeState.effectiveFetchId}) with raw data received"
}
