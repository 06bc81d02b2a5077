package ai.garrovio.types.api

import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** Where a destination node writes its data, and how much it wrote. */
@Serializable
data class DataDestinationInfo(
    val nodeId: NodeId,
    val destination: String,
    val rowsCount: Int,
)
