package ai.garrovio.enrichment.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EnrichmentQueryCategory {
    DEFAULT,
    COMPANIES,
    PEOPLE,
    OTHER_SEARCHES,
}
