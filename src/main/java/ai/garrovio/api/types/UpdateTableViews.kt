/*
 * Serializable payload carrying a flow identifier, a node identifier and a ViewsToApply value from
 * the table views package.
 */
package ai.garrovio.api.types

import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

@Serializable
data class UpdateTableViews(
    val flowId: FlowId,
    val nodeId: NodeId,
    val views: ViewsToApply,
)
