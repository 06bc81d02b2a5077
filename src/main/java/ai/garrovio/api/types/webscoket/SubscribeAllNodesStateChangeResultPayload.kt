/*
 * Wraps a list of node states as one subscription result payload for kotlinx.serialization.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.types.graph.NodeState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SubscribeAllNodesStateChangeResultPayload")
data class SubscribeAllNodesStateChangeResultPayload(
    val data: List<NodeState>,
): GarrovioSubscriptionResultPayload {
    /**
     * Empty, so that other code can declare companion extension members on this type.
     */
    companion object
}
