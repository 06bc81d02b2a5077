/*
 * Serializable payload that pairs a drive item id and a variant id with an optional name and
 * views.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId

import kotlinx.serialization.Serializable

/**
 * Because name and views default to null, kotlinx.serialization decodes input that lacks either
 * field and sets it to null.
 */
@Serializable
data class DriveItemUpdateVariantDTO(
    val driveItemId: DriveItemId,
    val variantId: VariantId,
    val name: String? = null,
    val views: ViewsToApply? = null,
)
