package ai.garrovio.api.clients.flows

import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableColumnKeyCache
import ai.garrovio.core.table.TableColumnRaw
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.tools.tools.tryPut
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.serialization.cbor.Cbor

/**
 * This handle the cache of the TableData from Tabula, but of the internal data (variables map, previewCol, fly etc.)
 */
class TableDataClientCacheState {
  private val tableColumnCache: Cache<TableColumnKeyCache, TableColumn> =
    Cache
      .Builder<TableColumnKeyCache, TableColumn>()
      .maximumCacheSize(GarrovioConfig.cache.tableColumnsMaxCacheSize)
      .build()

  private val tableDataPartialCacheState: Cache<NodeId, MutableMap<TableColumnKeyCache, TableColumn>> =
    Cache
      .Builder<NodeId, MutableMap<TableColumnKeyCache, TableColumn>>()
      .maximumCacheSize(GarrovioConfig.cache.flowControllerTableDataMaxCacheSize)
      .build()

  private var previousHandle: NodeId? = null

  suspend fun getColumns(
    nodeId: NodeId,
    data: TableDataRaw,
  ): List<TableColumn> {
    val previewCols = data.previewCols
    val warnThreshold = 300.milliseconds
    val (columns, duration) = measureTimedValue {
      try {
        decodeMultipleColumns(nodeId, previewCols, data)
          .also {
            // Only consider a second fail attempt, if a first attempt has been done before
            // In consequence, if previous attempt was succesful, this shall go to null
            previousHandle = null
          }
      } catch (e: CachedColumnException) {
        throw e
      } catch (e: Exception) {
        if (previousHandle == nodeId) {
          throw CachedColumnException(
            "Failed to decode table columns, twice: ${e.message}",
            false,
          )
        }
        previousHandle = nodeId
        throw CachedColumnException(
          "Failed to decode table columns: ${e.message}",
          true,
        )
      }
    }
    // Only slow decodings are logged
    if (duration > warnThreshold) {
      logger.warn {
        "Decode table columns " +
          "(fetchId=${data.fetchId}, columns=${previewCols.size}, rows=${data.previewRows.size})" +
          ": $duration"
      }
    }
    return columns
  }

  /**
   * Decode the preview columns of [data] for the node [nodeId].
   *
   * The decoded columns are kept in a per-node map stored in [tableDataPartialCacheState].
   * If this map already holds columns, they are reused and only the missing ones are decoded one by one;
   * a missing column without data invalidates the node entry and fails.
   * Otherwise, all the columns are decoded in parallel and stored in the map.
   */
  private suspend fun decodeMultipleColumns(
    nodeId: NodeId,
    previewCols: List<TableColumnRaw>,
    data: TableDataRaw,
  ): List<TableColumn> {
    val existingNodeTableColumnCache = tableDataPartialCacheState.get(nodeId)
      ?: ConcurrentHashMap<TableColumnKeyCache, TableColumn>().also {
        tableDataPartialCacheState.tryPut(nodeId, it)
      }

    return if (existingNodeTableColumnCache.isNotEmpty()) {
      // if we have already fulfilled at least one column? we can put prioritize first the existing cache before decode it.
      previewCols.map { col ->
        val key = TableColumnKeyCache(col)
        val column =
          existingNodeTableColumnCache[key]
            ?: run {
              if (col.isEmptyData()) {
                tableDataPartialCacheState.invalidate(nodeId)
                throw CachedColumnException(
                  "Column ${col.fieldInfo.id}:${col.fieldInfo.name} is empty and not in cache",
                  true,
                )
              } else {
                decodeColumn(key, previewCols, col, data).also { column ->
                  existingNodeTableColumnCache.put(key, column)
                }
              }
            }

        column.withFieldInfo(col.fieldInfo)
      }
    } else {
      // otherwise, we decode in a parallel way columns.
      previewCols.mapParallel { col ->
        val key = TableColumnKeyCache(col)
        val column = decodeColumn(key, previewCols, col, data)
        existingNodeTableColumnCache.put(key, column)
        column.withFieldInfo(col.fieldInfo)
      }
    }
  }

  /**
   * Decode one column, by default, the decoded column is stored in the cache [tableColumnCache].
   * otherwise, nothing is stored in the cache (when there are more preview cols than the cache can hold)
   */
  private fun decodeColumn(
    key: TableColumnKeyCache,
    previewCols: List<TableColumnRaw>,
    col: TableColumnRaw,
    data: TableDataRaw,
  ): TableColumn {
    val giveUp = previewCols.size > GarrovioConfig.cache.tableColumnsMaxCacheSize

    // If the max cache size is high, but the number of columns are less (i.e. operations are not intesively updated)
    // we can consider put the column anyway.
    //
    // Otherwise, we can put a limit of MAX_DECODED_SIZE but this must be pretty big.
    return if (giveUp) {
      if (col.raw.size > MAX_DECODED_SIZE) {
        // Note for later. If the frontend is sending raw table col, with limited fields (ie. we allow only 500 No fields, 10 text fields, the problem is too big)
        // then in this case, we can return a limited number of fields per row. For now, we just "forget" the situation.

        // potential failure case, the client refuse to decode two times the last fetch:
        // 1. It loads the first field, ends up with "#!This field is too big. Failed to decode data from Tabula.!#"
        // 2. It reask for decode; something is not good, and he ends up to the same stuff.
        // In this case, the client must refuse to ask for the same handle, a third time; but would have to filter too big fields on the field info.
        StringTableColumn(
          fieldInfo = col.fieldInfo,
          data = List(data.previewRows.size) { "#!This field is too big. Failed to decode data from Tabula.!#" },
        )
      } else {
        Cbor.decodeFromByteArray(TableColumn.serializer(), col.raw)
      }
    } else {
      tableColumnCache.get(key) ?: run {
        val column =
          if (col.raw.size > MAX_DECODED_SIZE) {
            StringTableColumn(
              fieldInfo = col.fieldInfo,
              data = List(data.previewRows.size) { "#!This field is too big. Failed to decode data from Tabula.!#" },
            )
          } else {
            Cbor.decodeFromByteArray(TableColumn.serializer(), col.raw)
          }
        tableColumnCache.tryPut(key, column)
        column
      }
    }
  }

  private companion object {
    private val logger = KotlinLogging.logger {}

    private const val MAX_DECODED_SIZE = 256 * 1024 * 1024 // 256 MiB
  }
}
