package ai.garrovio.graph

import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.identifiers.NodeId

/** Makes the ids of new graph elements. */
object ElementFactory {
    fun generateNodeId(): NodeId = NodeId(idGenerator.generateId())
}
