package ai.garrovio.core.table.views

import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** Views (sorts, filters, …) to apply to a table, each as its expression. */
@Serializable
data class ViewsToApply(
    val views: List<String> = emptyList(),
)

/** The views of the table of a node. */
@Serializable
data class NodeTableView(
    val flowId: FlowId,
    val nodeId: NodeId,
    val views: ViewsToApply,
)
