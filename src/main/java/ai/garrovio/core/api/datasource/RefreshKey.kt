package ai.garrovio.core.api.datasource

import kotlinx.serialization.Serializable

/** What a data source was last refreshed from. */
@Serializable
data class RefreshKey(
    val value: String,
)
