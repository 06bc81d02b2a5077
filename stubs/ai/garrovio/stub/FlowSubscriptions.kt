/*
 * Stand-in of the Garrovio back end: the flow subscriptions of the websocket (node states, graph changes, node data,
 * progress of external calls) and the reset of the table data a connection holds.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.webscoket.DesignRunExternalCallPayload
import ai.garrovio.api.types.webscoket.ResetTableDataCache
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeResultPayload
import ai.garrovio.api.types.webscoket.SubscribeDesignRunExternalCallResultPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.FieldInfo
import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableColumnRaw
import ai.garrovio.core.table.TableDataRaw
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.cbor.Cbor

private fun fileImage(node: Node) = (node as? SourceNode)?.dataImage as? FileDataImage

/** The data of a node: the CSV file of a source node that reads a file; none for other nodes or a missing file. */
internal fun nodeTable(node: Node): CsvTable? {
    val image = fileImage(node) ?: return null
    return runCatching { readCsv(image.fileLink.filePath, image.fileFormat.delimiter) }.getOrNull()
}

/** The columns of the data of [node], each field of the header holding its values. */
private fun nodeColumns(node: Node): List<StringTableColumn>? {
    val table = nodeTable(node) ?: return null
    val fields = fileImage(node)!!.schema.fields
    return table.header.mapIndexed { index, name ->
        StringTableColumn(fields.find { it.name == name } ?: FieldInfo(name, name), table.rows.map { it.getOrElse(index) { "" } })
    }
}

/** Re-sends the current results of the subscriptions of the flow [flowId] after a change of it. */
internal suspend fun StandInBackend.publishFlowChange(flowId: FlowId) = hub.publish { payload ->
    when (payload) {
        is SubscribeAllNodesStateChangeRequestPayload -> payload.flowId == flowId
        is SubscribeFlowGraphChangeRequestPayload -> payload.flowId == flowId
        is SubscribeNodeStateChangeRequestPayload -> payload.flowId == flowId
        is DesignRunExternalCallPayload -> payload.flowId == flowId
        else -> false
    }
}

/** The keys (field id and data hash) of the columns of node [nodeId] of flow [flowId] that [session] was sent. */
@Suppress("UNCHECKED_CAST")
private fun sentColumns(session: StandInSession, flowId: FlowId, nodeId: NodeId): MutableSet<String> {
    val byNode = session.values.computeIfAbsent("flows.sentColumns") { ConcurrentHashMap<Pair<FlowId, NodeId>, MutableSet<String>>() }
        as ConcurrentHashMap<Pair<FlowId, NodeId>, MutableSet<String>>
    return byNode.computeIfAbsent(flowId to nodeId) { ConcurrentHashMap.newKeySet() }
}

@OptIn(ExperimentalSerializationApi::class)
internal fun flowSubscriptions(backend: StandInBackend) {
    backend.hub.onSubscribe(SubscribeAllNodesStateChangeRequestPayload::class) { payload, _ ->
        val flow = backend.flows[payload.flowId] ?: return@onSubscribe null
        SubscribeAllNodesStateChangeResultPayload(flow.nodes.map { NodeState(it.nodeId, "${flow.epoch}") })
    }

    backend.hub.onSubscribe(SubscribeFlowGraphChangeRequestPayload::class) { payload, _ ->
        val flow = backend.flows[payload.flowId] ?: return@onSubscribe null
        SubscribeFlowGraphChangeResultPayload(flow.lastChangeSet ?: GraphAndMemoryChangeSet(emptyList(), emptyList(), flow.epoch))
    }

    backend.hub.onSubscribe(SubscribeNodeStateChangeRequestPayload::class) { payload, session ->
        val flow = backend.flows[payload.flowId] ?: return@onSubscribe null
        val node = flow.nodes.find { it.nodeId == payload.nodeId } ?: return@onSubscribe null
        val fetchId = "${flow.epoch}"
        val sent = sentColumns(session, payload.flowId, payload.nodeId)
        val data = nodeColumns(node)?.let { columns ->
            val raw = columns.map { column ->
                val hash = column.data.hashCode().toString()
                val isNew = sent.add("${column.fieldInfo.id}:$hash")
                TableColumnRaw(column.fieldInfo, if (isNew) Cbor.encodeToByteArray(TableColumn.serializer(), column) else ByteArray(0), hash)
            }
            TableDataRaw(fetchId, raw, columns.firstOrNull()?.data?.indices?.toList().orEmpty())
        }
        SubscribeNodeStateChangeResultPayload(NodeStateWithDataRaw(NodeState(node.nodeId, fetchId), data))
    }

    backend.hub.onMessage(ResetTableDataCache::class) { payload, session ->
        sentColumns(session, payload.flowId, payload.nodeId).clear()
        backend.hub.publish { it is SubscribeNodeStateChangeRequestPayload && it.flowId == payload.flowId && it.nodeId == payload.nodeId }
    }

    backend.hub.onSubscribe(DesignRunExternalCallPayload::class) { payload, _ ->
        val node = backend.flows[payload.flowId]?.nodes?.find { it.nodeId == payload.nodeId } ?: return@onSubscribe null
        val rows = nodeTable(node)?.rows?.size ?: 0
        SubscribeDesignRunExternalCallResultPayload(BatchTaskProgressState(done = rows, total = rows, isCompleted = true))
    }
}
