package ai.garrovio.core.table

import kotlinx.serialization.Serializable

/** A field (column) of a table: its id and name. */
@Serializable
data class FieldInfo(
    val id: String,
    val name: String,
)
