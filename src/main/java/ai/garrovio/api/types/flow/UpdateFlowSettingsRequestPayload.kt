/*
 * Serializable request body that carries one required ExactFlowSettings value for a flow settings
 * update.
 */
package ai.garrovio.api.types.flow

import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFlowSettingsRequestPayload(
    val flowSettings: ExactFlowSettings,
) {
    
    companion object
}
