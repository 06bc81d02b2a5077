/*
 * Serializable request for creating a named flow; nodes default to an empty list and every flag
 * defaults to false.
 */
package ai.garrovio.api.types

import ai.garrovio.core.graph.node.Node
import kotlinx.serialization.Serializable

@Serializable
data class CreateFlowDto(
    val name: String,
    val nodes: List<Node> = emptyList(),
    val isDraftNodes: Boolean = false,
    val generateNewNameIfExist: Boolean = false,
    val startJobRunAndDeleteFlowAfter: Boolean = false,
    val autoGenerateOutput: Boolean = false,
)
