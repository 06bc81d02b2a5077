/*
 * Serializable API types for data sources: the CSV source type with its own string serializer,
 * source properties and prompt descriptors. It also holds the request and per-node result of a
 * refresh. A refresh request names one flow and a list of its nodes. A result pairs one node with
 * a nullable data image id and an optional error text.
 */
package ai.garrovio.types.api.sources

import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = DataSourceTypeSerializer::class)
enum class DataSourceType {
    CSV,
}

/** Writes a data source type as its name. */
object DataSourceTypeSerializer : KSerializer<DataSourceType> {
    /**
     * A primitive string descriptor, so formats such as JSON write the type as a plain string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ai.garrovio.types.api.sources.DataSourceType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataSourceType) = encoder.encodeString(value.name)

    /**
     * valueOf matches names exactly and throws IllegalArgumentException otherwise, so "CSV"
     * decodes but "csv" fails.
     */
    override fun deserialize(decoder: Decoder): DataSourceType = DataSourceType.valueOf(decoder.decodeString())
}

@Serializable
data class DataSourceProperties(
    val path: String,
)

@Serializable
data class PromptDescriptor(
    val id: String,
    val name: String,
    val text: String,
)

@Serializable
data class RefreshDataSourceDTO(
    val flowId: FlowId,
    val nodeIds: List<NodeId>,
)

/** The refresh of the data image of one node. */
@Serializable
data class RefreshDataSourceResult(
    val nodeId: NodeId,
    val dataImageId: DataImageId?,
    val error: String? = null,
)
