package ai.garrovio.types.graph

import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** The state of a node: the fetch of its data that is current. */
@Serializable
data class NodeState(
    val nodeId: NodeId,
    val fetchId: String? = null,
) {
    val effectiveFetchId: String?
        get() = fetchId
}
