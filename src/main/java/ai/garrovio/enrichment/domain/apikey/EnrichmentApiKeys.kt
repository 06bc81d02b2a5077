package ai.garrovio.enrichment.domain.apikey

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.Serializable

/** An API key of an enrichment provider; [isPaid] keys come with a paid subscription, the others are the user's own. */
@Serializable
data class EnrichmentApiKeyMeta(
    val id: EnrichmentApiKeyId,
    val name: String,
    val providerId: EnrichmentProviderId,
    val isPaid: Boolean = false,
    val permissions: Permissions? = null,
)

@Serializable
data class CreateEnrichmentApiKeyDTO(
    val providerId: EnrichmentProviderId,
    val name: String,
    val key: String,
)

@Serializable
data class UpdateEnrichmentApiKeyDTO(
    val id: EnrichmentApiKeyId,
    val name: String,
    val key: String? = null,
)

/** The key a node uses. */
@Serializable
data class EnrichmentApiKeyDescriptor(
    val id: EnrichmentApiKeyId,
    val name: String,
)

object EnrichmentApiKeyDescriptorIntrospection {
    /** No key chosen: the provider's default. */
    val defaultValue = EnrichmentApiKeyDescriptor(id = EnrichmentApiKeyId(""), name = "Default")
}

/** A provider that has keys. */
@Serializable
data class EnrichmentApiKeyProvider(
    val providerId: EnrichmentProviderId,
    val keysCount: Int,
)
