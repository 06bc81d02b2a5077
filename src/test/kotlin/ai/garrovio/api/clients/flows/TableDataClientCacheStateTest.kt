package ai.garrovio.api.clients.flows

import ai.garrovio.core.table.FieldInfo
import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableColumnRaw
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor

class TableDataClientCacheStateTest {
    private val name = StringTableColumn(FieldInfo("f1", "name"), listOf("Ada", "Alan"))
    private val age = StringTableColumn(FieldInfo("f2", "age"), listOf("36", "41"))

    /**
     * Without data, the bytes are empty but the hash is the same, since both are hashed from the
     * column's values. The cache matches a column sent again by that hash.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private fun raw(column: StringTableColumn, withData: Boolean = true) = TableColumnRaw(
        column.fieldInfo,
        if (withData) Cbor.encodeToByteArray(TableColumn.serializer(), column) else ByteArray(0),
        column.data.hashCode().toString(),
    )

    private fun data(vararg columns: TableColumnRaw) = TableDataRaw("1", columns.toList(), listOf(0, 1))

    @Test
    fun `columns are decoded, and reused when sent again without data`() = runBlocking {
        // 300 columns, each repeated 200 times with a fresh state and node. The result must keep
        // the input order every time.
        val wide = List(300) { StringTableColumn(FieldInfo("c$it", "column $it"), listOf("$it", "${it + 1}")) }
        repeat(200) { run ->
            val state = TableDataClientCacheState()
            val node = NodeId("n$run")
            assertEquals(listOf(name) + wide, state.getColumns(node, data(raw(name), *wide.map { raw(it) }.toTypedArray())))
            val renamed = FieldInfo("f1", "full name")
            // Same hash under a new field info: the held values are reused under the new name.
            val again = TableColumnRaw(renamed, ByteArray(0), raw(name).dataHash)
            val sentAgain = data(again, *wide.map { raw(it, withData = false) }.toTypedArray())
            assertEquals(listOf(name.withFieldInfo(renamed)) + wide, state.getColumns(node, sentAgain))
        }
    }

    @Test
    fun `columns sent without data that are not held fail, the second time on a node without retry`() = runBlocking {
        val state = TableDataClientCacheState()
        state.getColumns(NodeId("held"), data(raw(name)))
        // `name` is held but `age` is not, and one missing column fails the whole call.
        val missing = assertFailsWith<CachedColumnException> { state.getColumns(NodeId("held"), data(raw(name, false), raw(age, false))) }
        assertEquals(true, missing.retry)

        val empty = NodeId("empty")
        // On a node that holds nothing, the first failure allows a retry and the second does not.
        assertEquals(true, assertFailsWith<CachedColumnException> { state.getColumns(empty, data(raw(age, false))) }.retry)
        assertEquals(false, assertFailsWith<CachedColumnException> { state.getColumns(empty, data(raw(age, false))) }.retry)
    }

    @Test
    fun `a column too big to decode stands as a message in each row`() = runBlocking {
        // 256 MiB plus one byte, 268,435,457 bytes.
        val big = TableColumnRaw(FieldInfo("f3", "blob"), ByteArray(256 * 1024 * 1024 + 1), "big")
        val message = "#!This field is too big. Failed to decode data from Tabula.!#"
        // The message stands in for each of the two rows.
        assertEquals(listOf(StringTableColumn(big.fieldInfo, listOf(message, message))), TableDataClientCacheState().getColumns(NodeId("n"), data(big)))
    }
}
