/*
 * Holds an enrichment provider's query as the search screen shows it, bundling its category, row
 * cap, preview batch size, parameters and output properties. Output properties carry the attribute
 * set chosen for them, which is replaced as a whole.
 */
package ai.garrovio.enrichment.domain.provider.ui

import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentQueryParameter
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.Serializable

/** A query of an enrichment provider as the search screen shows it. */
@Serializable
data class UiEnrichmentProviderQuery(
    val id: String,
    val providerId: EnrichmentProviderId,
    val category: EnrichmentQueryCategory,
    val rateLimitConfig: RateLimitConfig,
    val previewSettings: PreviewSettings,
    val queryParameters: List<EnrichmentQueryParameter>,
    val outputProperties: List<UiEnrichmentOutputProperty>,
)

/**
 * Limits for one search; maxRowsPerSearch holds its default in an IntSetting.
 */
@Serializable
data class RateLimitConfig(
    val maxRowsPerSearch: IntSetting,
)

@Serializable
data class IntSetting(
    val default: Int,
)

@Serializable
data class PreviewSettings(
    val defaultBatchSize: Int,
)

/** An output property of a query, with the attributes selected of it. */
@Serializable
data class UiEnrichmentOutputProperty(
    val name: String,
    val attributes: Set<String> = emptySet(),
) {
    /**
     * Replaces the whole attribute set rather than adding to it: a property with {a}, given {b},
     * ends up with {b}.
     */
    fun withAttributes(attributes: Set<String>): UiEnrichmentOutputProperty = copy(attributes = attributes)
}

@Serializable
data class UIEnrichmentOutputAttributesConfig(
    val attributes: List<String>,
)
