package ai.garrovio.core.graph.node

import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.Serializable

/** A node of a flow graph. */
@Serializable(with = NodeSerializer::class)
interface Node {
    val nodeId: NodeId
}

/** Serializes the nodes of the graph package by their serial name. */
@OptIn(InternalSerializationApi::class)
object NodeSerializer : KSerializer<Node> by SealedClassSerializer(
    "ai.garrovio.core.graph.node.Node",
    Node::class,
    arrayOf(SourceNode::class, APISearchNode::class),
    arrayOf(SourceNode.serializer(), APISearchNode.serializer()),
)
