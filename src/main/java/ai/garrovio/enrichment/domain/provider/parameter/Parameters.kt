package ai.garrovio.enrichment.domain.provider.parameter

import kotlinx.serialization.Serializable

/** A parameter of a provider's query. */
@Serializable
data class EnrichmentQueryParameter(
    val name: String,
    val required: Boolean = false,
)

/** A query parameter as a node holds it, with its value. */
@Serializable
data class EnrichmentProviderQueryParameterDescriptor(
    val name: String,
    val required: Boolean,
    val value: String? = null,
) {
    companion object {
        fun fromEnrichmentQueryParameter(parameter: EnrichmentQueryParameter) =
            EnrichmentProviderQueryParameterDescriptor(name = parameter.name, required = parameter.required)
    }
}
