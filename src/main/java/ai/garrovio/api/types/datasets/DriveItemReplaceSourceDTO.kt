package ai.garrovio.api.types.datasets

import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import kotlinx.serialization.Serializable

/**
 * Replaces the source of the drive item [driveItemId] with the DataImage [dataImageId].
 */
@Serializable
data class DriveItemReplaceSourceDTO(
    val driveItemId: DriveItemId,
    val dataImageId: DataImageId,
)
