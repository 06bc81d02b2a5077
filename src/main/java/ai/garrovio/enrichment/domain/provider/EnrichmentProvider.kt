/*
 * Serializable records that name an enrichment provider by id and name, or refer to one by id
 * alone.
 */
package ai.garrovio.enrichment.domain.provider

import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.Serializable

@Serializable
data class EnrichmentProvider(
    val id: EnrichmentProviderId,
    val name: String,
)

@Serializable
data class EnrichmentProviderDescriptor(
    val providerId: EnrichmentProviderId,
)
