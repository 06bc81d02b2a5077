/*
 * Serializable response that bundles a list of enrichment providers with one UI output attributes
 * config.
 */
package ai.garrovio.api.types.enrichment

import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.ui.UIEnrichmentOutputAttributesConfig

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is absent, though an empty provider
 * list still decodes.
 */
@Serializable
data class EnrichmentProviderResponse(
    val enrichmentProviders: List<EnrichmentProvider>,
    val outputAttributesConfig: UIEnrichmentOutputAttributesConfig,
)
