package ai.garrovio.core.api.job

import kotlinx.serialization.Serializable

/** A page of the rows of a table. */
@Serializable
data class PageInfo(
    val currentPage: Int,
    val pageSize: Int,
    val totalRows: Int,
    val rows: List<List<String>>,
)
