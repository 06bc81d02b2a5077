package ai.garrovio.core.table

import kotlinx.serialization.Serializable

/** The preview data of a node as the server sends it. */
@Serializable
data class TableDataRaw(
    val fetchId: String,
    val previewCols: List<TableColumnRaw>,
    val previewRows: List<Int>,
)

/** Decoded table data. */
@Serializable
data class TableData(
    val fetchId: String,
    val columns: List<TableColumn>,
    val rowsCount: Int,
) {
    companion object {
        fun convertTableDataRaw(data: TableDataRaw, columns: List<TableColumn>): TableData =
            TableData(fetchId = data.fetchId, columns = columns, rowsCount = data.previewRows.size)
    }
}

/** Cells of a table as they are shown: the header and the rows. */
@Serializable
data class CellView(
    val header: List<String>,
    val rows: List<List<String>>,
)
