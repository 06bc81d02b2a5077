/*
 * Serializes a flow graph declaration as a bare list of nodes, with no enclosing object, by
 * delegating to a list serializer over the polymorphic node serializer.
 */
package ai.garrovio.graph.declarations

import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The nodes of a flow graph. */
@kotlinx.serialization.Serializable(with = GraphDeclarationSerializer::class)
data class GraphDeclaration(
    val nodes: List<Node>,
)

/** Writes a graph declaration as the list of its nodes. */
object GraphDeclarationSerializer : KSerializer<GraphDeclaration> {
    private val nodesSerializer = ListSerializer(NodeSerializer)

    /**
     * The descriptor reuses the list descriptor's shape under its own serial name, so formats see
     * a list while the type keeps a distinct name.
     */
    override val descriptor: SerialDescriptor =
        SerialDescriptor("ai.garrovio.graph.declarations.GraphDeclaration", nodesSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: GraphDeclaration) =
        nodesSerializer.serialize(encoder, value.nodes)

    /**
     * The inverse of serialize: a list [a, b] is read back as GraphDeclaration([a, b]).
     */
    override fun deserialize(decoder: Decoder): GraphDeclaration =
        GraphDeclaration(nodesSerializer.deserialize(decoder))
}
