package ai.garrovio.core.graph.introspection.field

import ai.garrovio.core.table.FieldInfo
import kotlinx.serialization.Serializable

/** A field that a node takes from its input. */
@Serializable
data class SelectedField(
    val field: FieldInfo,
)
