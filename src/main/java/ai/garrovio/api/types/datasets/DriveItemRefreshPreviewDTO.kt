package ai.garrovio.api.types.datasets

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.types.identifiers.DataImageId
import kotlinx.serialization.Serializable

/**
 * Result of previewing a refresh of a drive item.
 *
 * Holds the [dataImageId] of the preview DataImage and the [fileFormat] used for it.
 */
@Serializable
data class DriveItemRefreshPreviewDTO(
    val dataImageId: DataImageId,
    val fileFormat: FileFormat,
)
