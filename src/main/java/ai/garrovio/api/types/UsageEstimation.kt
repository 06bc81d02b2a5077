package ai.garrovio.api.types

import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlinx.serialization.Serializable

/**
 * Represents the cost estimation for using an enrichment provider.
 */
@Serializable
data class UsageEstimation(
  val providerId: EnrichmentProviderId,
  val queryName: String,
  val totalCost: Int,
  val perRowCost: Int? = null,
  val rowsCount: Int? = null,
)
