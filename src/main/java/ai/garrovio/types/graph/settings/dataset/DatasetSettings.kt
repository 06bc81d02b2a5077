/*
 * Dataset settings whose only field, the sample settings, is optional.
 */
package ai.garrovio.types.graph.settings.dataset

import ai.garrovio.types.graph.settings.SampleSettings
import kotlinx.serialization.Serializable

@Serializable
data class DatasetSettings(
    val sampleSettings: SampleSettings? = null,
) {
    companion object {
        /**
         * Shared default; by data class equality it equals DatasetSettings().
         */
        val emptyDatasetSettings = DatasetSettings()
    }
}
