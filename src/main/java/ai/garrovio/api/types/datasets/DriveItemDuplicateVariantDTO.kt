/*
 * Serializable payload holding a required drive item identifier and variant identifier; neither
 * has a default, so decoding needs both.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId

import kotlinx.serialization.Serializable

@Serializable
public data class DriveItemDuplicateVariantDTO(
    val driveItemId: DriveItemId,
    val variantId: VariantId,
)
