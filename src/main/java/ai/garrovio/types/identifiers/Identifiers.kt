/*
 * Typed wrappers for entity ids, each an inline value class around one String, Int or Long. A
 * wrong kind of id fails to compile, while kotlinx.serialization still encodes the bare value.
 * Some Int ids convert into others without changing the number, and several keep zero as an empty
 * constant.
 */
package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/*
 * Identifiers of the Garrovio entities. Each one prints as its bare id, so that it can be put in a URL as it is.
 */

@Serializable
@JvmInline
value class FlowId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class NodeId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class FlowJobId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class JobRunId(val id: String) {
    override fun toString(): String = id
}

/** Flow versions are numbered in the order they are made. */
@Serializable
@JvmInline
value class FlowVersionId(val id: Long) {
    /**
     * Long ids print in decimal, e.g. FlowVersionId(42) prints 42.
     */
    override fun toString(): String = id.toString()
}

@Serializable
@JvmInline
value class ConnectorId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class EnrichmentApiKeyId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class EnrichmentProviderId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class FileLinkId(val id: String) {
    override fun toString(): String = id
}

@Serializable
@JvmInline
value class DataImageId(val id: Int) {
    /**
     * Same number, new type: DataImageId(7).dataSourceId is DataSourceId(7).
     */
    val dataSourceId: DataSourceId get() = DataSourceId(id)

    override fun toString(): String = id.toString()

    companion object {
        // Zero stands for no image; value equality makes it equal to any DataImageId(0).
        val emptyDataImageId = DataImageId(0)
    }
}

@Serializable
@JvmInline
value class DriveItemId(val id: Int) {
    /**
     * Converts both ways with DatasetId.driveItemId, so DriveItemId(5).datasetId.driveItemId
     * equals DriveItemId(5).
     */
    val datasetId: DatasetId get() = DatasetId(id)

    override fun toString(): String = id.toString()

    companion object {
        val emptyDriveItemId = DriveItemId(0)
    }
}

@Serializable
@JvmInline
value class DatasetId(val id: Int) {
    val driveItemId: DriveItemId get() = DriveItemId(id)

    override fun toString(): String = id.toString()
}

@Serializable
@JvmInline
value class DataSourceId(val id: Int) {
    override fun toString(): String = id.toString()
}

@Serializable
@JvmInline
value class VariantId(val id: Int) {
    override fun toString(): String = id.toString()

    companion object {
        // Zero as the empty variant, like the other empty ids.
        val emptyVariantId = VariantId(0)
    }
}
