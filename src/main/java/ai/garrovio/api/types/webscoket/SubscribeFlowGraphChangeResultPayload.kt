package ai.garrovio.api.types.webscoket

import ai.garrovio.graph.GraphAndMemoryChangeSet
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Subscribe Flow DAG Graph Change
 */
@Serializable
@SerialName("SubscribeFlowGraphChangeResultPayload")
data class SubscribeFlowGraphChangeResultPayload(
    val data: GraphAndMemoryChangeSet,
): GarrovioSubscriptionResultPayload
