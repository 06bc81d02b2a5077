package ai.garrovio.graph.api.run

import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** What a run wrote through one destination node. */
@Serializable
data class DestinationNodeResult(
    val nodeId: NodeId,
    val rowsCount: Int,
)
