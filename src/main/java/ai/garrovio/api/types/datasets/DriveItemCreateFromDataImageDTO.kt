package ai.garrovio.api.types.datasets

import ai.garrovio.types.identifiers.DataImageId
import kotlinx.serialization.Serializable

/**
 * Request body for creating a drive item that references an already-stored
 * data image by its [DataImageId].
 */
@Serializable
data class DriveItemCreateFromDataImageDTO(
    val name: String,
    val dataImageId: DataImageId,
)
