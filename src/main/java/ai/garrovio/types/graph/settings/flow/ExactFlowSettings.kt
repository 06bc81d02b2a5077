/*
 * Flow settings: an optional description, and sample settings that default to SampleSettings()
 * instead of null.
 */
package ai.garrovio.types.graph.settings.flow

import ai.garrovio.types.graph.settings.SampleSettings
import kotlinx.serialization.Serializable

@Serializable
data class ExactFlowSettings(
    val description: String? = null,
    val sampleSettings: SampleSettings = SampleSettings(),
)
