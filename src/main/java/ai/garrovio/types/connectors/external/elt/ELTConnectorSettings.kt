package ai.garrovio.types.connectors.external.elt

import kotlinx.serialization.Serializable

/** How often an ELT connector syncs, and whether its sync is paused. */
@Serializable
data class ELTConnectorSettings(
    val syncFrequencyMinutes: Int = 360,
    val paused: Boolean = true,
)
