package ai.garrovio.api.types.datasets

import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import kotlinx.serialization.Serializable

/**
 * Mapping of a drive item to its data image
 */
@Serializable
public data class DriveItemMigrationInfo(
    val driveItemId: DriveItemId,
    val dataImageId: DataImageId
)
