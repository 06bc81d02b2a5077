/*
 * Serializable pairing of a data image id with a file format, both required since neither has a
 * default.
 */
package ai.garrovio.api.types.dataimage

import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.types.identifiers.DataImageId
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFileDataImageDTO(
    val dataImageId: DataImageId,
    val fileFormat: FileFormat,
)
