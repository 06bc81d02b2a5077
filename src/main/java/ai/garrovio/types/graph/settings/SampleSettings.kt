package ai.garrovio.types.graph.settings

import kotlinx.serialization.Serializable

/** How many rows of a source are sampled. */
@Serializable
data class SampleSettings(
    val rows: Int = 100,
)
