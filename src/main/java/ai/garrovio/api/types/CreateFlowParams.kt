/*
 * Holds the inputs for creating a flow in three nullable slots, and each companion factory fills
 * exactly one slot while leaving the others null.
 */
package ai.garrovio.api.types

import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.enrichment.domain.provider.ui.UiEnrichmentProviderQuery

/**
 * The constructor itself accepts any mix of slots, including none; only the factories below fix it
 * to one.
 */
data class CreateFlowParams(
    val fileDataImage: FileDataImage? = null,
    val searchCategory: EnrichmentQueryCategory? = null,
    val apiSearchParams: APISearchParams? = null,
) {
    companion object {
        fun createDataImageFlowParams(
            fileDataImage: FileDataImage,
        ): CreateFlowParams {
            return CreateFlowParams(fileDataImage = fileDataImage)
        }

        fun createSimpleSearchFlowParams(
            category: EnrichmentQueryCategory
        ): CreateFlowParams {
            return CreateFlowParams(searchCategory = category)
        }

        fun createFullSearchFlowParams(
            query: UiEnrichmentProviderQuery,
            attributes: Array<String>,
            apiKey: EnrichmentApiKeyMeta?
        ): CreateFlowParams {
            // Converting the array to a set drops duplicate names, so ["a", "a", "b"] becomes {a,
            // b}, and the key may remain null.
            return CreateFlowParams(apiSearchParams = APISearchParams(query, attributes.toSet(), apiKey))
        }
    }
}
