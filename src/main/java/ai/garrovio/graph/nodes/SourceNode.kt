package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.introspection.field.SelectedField
import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A node that reads a data image. */
@Serializable
@SerialName("SourceNode")
data class SourceNode(
    override val nodeId: NodeId,
    val nodeName: String,
    val positionX: Int,
    val positionY: Int,
    val selectedFields: List<SelectedField>,
    val dataImage: DataImage,
) : Node
