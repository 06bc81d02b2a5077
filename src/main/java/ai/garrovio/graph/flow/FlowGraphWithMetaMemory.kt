package ai.garrovio.graph.flow

import ai.garrovio.graph.declarations.GraphDeclaration
import kotlinx.serialization.Serializable

/** The memory of a flow graph: values by key. */
@Serializable
data class GraphMetaMemory(
    val values: Map<String, String> = emptyMap(),
)

/** A flow graph with its memory, at graph epoch [epoch]. */
@Serializable
data class FlowGraphWithMetaMemory(
    val graph: GraphDeclaration,
    val memory: GraphMetaMemory,
    val epoch: Int,
)
