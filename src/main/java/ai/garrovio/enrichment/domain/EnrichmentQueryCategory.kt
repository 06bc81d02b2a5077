/*
 * Lists the categories that an enrichment query can belong to.
 */
package ai.garrovio.enrichment.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EnrichmentQueryCategory {
    DEFAULT,
    PEOPLE,
    OTHER_SEARCHES,
}
