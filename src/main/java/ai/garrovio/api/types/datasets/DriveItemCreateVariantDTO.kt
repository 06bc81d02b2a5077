/*
 * Serializable payload for creating a drive item variant; decoding without name or views yields
 * "Custom" and null.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.identifiers.DriveItemId

import kotlinx.serialization.Serializable

@Serializable
public data class DriveItemCreateVariantDTO(
    val driveItemId: DriveItemId,
    val name: String = "Custom",
    val views: ViewsToApply? = null,
)
