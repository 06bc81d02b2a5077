/*
 * Serializable request that carries, for one flow, lists of graph and memory change sets together
 * with an integer epoch.
 */
package ai.garrovio.api.types.flow

import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFlowRequestPayload(
    val flowId: FlowId,
    val graphChanges: List<TransactionChangeSet>,
    val memoryChanges: List<MemoryChangeSet>,
    val epoch: Int
)
