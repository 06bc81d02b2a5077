/*
 * Serializable dataset variant made of an id, a name and views; omitted fields default to the name
 * Custom and a fresh ViewsToApply.
 */
package ai.garrovio.api.types.datasets

import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.identifiers.VariantId
import kotlinx.serialization.Serializable

@Serializable
data class DatasetVariant(
    val id: VariantId,
    val name: String = "Custom",
    val views: ViewsToApply = ViewsToApply(),
) {
    companion object {
        val defaultVariant = DatasetVariant(
            id = VariantId.emptyVariantId,
            name = "Original"
        )
        val defaultVariants = listOf(defaultVariant)
        /**
         * Accepts null views, which the constructor can't, and swaps in a fresh ViewsToApply.
         */
        fun create(
            id: VariantId,
            name: String,
            views: ViewsToApply?
        ) = DatasetVariant(
            id = id,
            name = name,
            views = views ?: ViewsToApply()
        )
    }
}
