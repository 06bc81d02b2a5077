/*
 * Bundles a provider query, the chosen attribute names and optional API key metadata into one
 * value.
 */
package ai.garrovio.api.types

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.enrichment.domain.provider.ui.UiEnrichmentProviderQuery

data class APISearchParams(
    val query: UiEnrichmentProviderQuery,
    val selectedAttributes: Set<String>,
    val apiKey: EnrichmentApiKeyMeta?
)
