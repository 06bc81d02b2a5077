/*
 * Serializable payload pairing a flow identifier with a list of usage estimations.
 */
package ai.garrovio.api.types

import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
data class JobRunEstimation(
    val flowId: FlowId,
    val data: List<UsageEstimation>,
)
