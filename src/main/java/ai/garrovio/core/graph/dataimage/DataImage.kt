package ai.garrovio.core.graph.dataimage

import ai.garrovio.core.table.FieldInfo
import ai.garrovio.types.api.sources.DataSourceType
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The image of a data source that a flow reads. */
@Serializable
sealed interface DataImage {
    val name: String

    fun withId(id: Int): DataImage
}

/** A data image read from a file. */
@Serializable
@SerialName("FileDataImage")
data class FileDataImage(
    val id: DataImageId,
    override val name: String,
    val schema: FileSchema,
    val fileLink: FileLink,
    val fileFormat: FileFormat = FileFormat(),
) : DataImage {
    val dataSourceType: DataSourceType
        get() = fileFormat.dataSourceType

    override fun withId(id: Int): FileDataImage = copy(id = DataImageId(id))
}

/** The data image of a drive item. */
@Serializable
@SerialName("DriveDataImage")
data class DriveDataImage(
    val driveItemId: DriveItemId,
    val dataImage: DataImage,
) : DataImage {
    override val name: String
        get() = dataImage.name

    override fun withId(id: Int): DriveDataImage = copy(driveItemId = DriveItemId(id))
}

@Serializable
data class FileLink(
    val filePath: String,
)

@Serializable
data class FileSchema(
    val fields: List<FieldInfo>,
)

/** How a file is read. */
@Serializable
data class FileFormat(
    val dataSourceType: DataSourceType = DataSourceType.CSV,
    val delimiter: String = ",",
)
