package ai.garrovio.core.table

import kotlinx.serialization.Serializable

/**
 * A column as the server sends it: [raw] is the CBOR-encoded [TableColumn], identified by [dataHash].
 * A column the client already holds is sent again with an empty [raw].
 */
@Serializable
class TableColumnRaw(
    val fieldInfo: FieldInfo,
    val raw: ByteArray,
    val dataHash: String,
) {
    fun isEmptyData(): Boolean = raw.isEmpty()
}

/** Cache key of a decoded column: its field and the hash of its data, not the raw bytes. */
data class TableColumnKeyCache(
    val fieldId: String,
    val dataHash: String,
) {
    constructor(col: TableColumnRaw) : this(col.fieldInfo.id, col.dataHash)
}
