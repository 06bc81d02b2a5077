package ai.garrovio.graph

import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** Changes of the graph made in one transaction: nodes added (or replaced, by id) and nodes removed. */
@Serializable
data class TransactionChangeSet(
    val addedNodes: List<Node> = emptyList(),
    val removedNodeIds: List<NodeId> = emptyList(),
)

/** A change of the graph memory: [value] set under [key], or the key removed when it is null. */
@Serializable
data class MemoryChangeSet(
    val key: String,
    val value: String?,
)

/** The changes of the graph and its memory that made graph epoch [epoch]. */
@Serializable
data class GraphAndMemoryChangeSet(
    val graphChanges: List<TransactionChangeSet>,
    val memoryChanges: List<MemoryChangeSet>,
    val epoch: Int,
)
