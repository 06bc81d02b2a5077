/*
 * Defines the polymorphic table column that decoded columns take, with a column of string values
 * as a subtype.
 */
package ai.garrovio.core.table

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A decoded column of a table. */
@Serializable
sealed class TableColumn {
    abstract val fieldInfo: FieldInfo

    abstract fun withFieldInfo(fieldInfo: FieldInfo): TableColumn
}

@Serializable
@SerialName("StringTableColumn")
data class StringTableColumn(
    override val fieldInfo: FieldInfo,
    val data: List<String>,
) : TableColumn() {
    /**
     * copy keeps data and replaces only the field info.
     */
    override fun withFieldInfo(fieldInfo: FieldInfo): StringTableColumn = copy(fieldInfo = fieldInfo)
}
