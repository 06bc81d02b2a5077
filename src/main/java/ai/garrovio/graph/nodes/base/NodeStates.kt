package ai.garrovio.graph.nodes.base

import ai.garrovio.core.table.TableData
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.types.graph.NodeState
import kotlinx.serialization.Serializable

/** The states of all the nodes of a flow. */
data class NodeStates(
    val states: List<NodeState>,
)

/** The state of a node with its decoded data. */
data class NodeStateWithData(
    val state: NodeState,
    val data: TableData?,
)

/** The state of a node with its data as the server sends it. */
@Serializable
data class NodeStateWithDataRaw(
    val nodeState: NodeState,
    val data: TableDataRaw?,
)
