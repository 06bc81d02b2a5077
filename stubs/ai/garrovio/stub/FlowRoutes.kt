/*
 * Stand-in of the Garrovio back end: the routes of flows (their versions, import and export, node table views) and of
 * design runs. The flow subscriptions of the websocket are in FlowSubscriptions.kt.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.CreateFlowDto
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.api.types.ExportFlow
import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowImportResult
import ai.garrovio.api.types.FlowRenameRequest
import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.api.types.ImportFlow
import ai.garrovio.api.types.UpdateTableViews
import ai.garrovio.api.types.flow.UpdateFlowRequestPayload
import ai.garrovio.api.types.flow.UpdateFlowResponse
import ai.garrovio.api.types.flow.UpdateFlowSettingsRequestPayload
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.flow.FlowGraphWithMetaMemory
import ai.garrovio.graph.flow.GraphMetaMemory
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.graph.DesignRunChangeNodePayload
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable

/** A version of a flow: its graph and memory when it was made. */
private class FlowVersion(
    val id: FlowVersionId,
    val flowId: FlowId,
    val nodes: List<Node>,
    val memory: Map<String, String>,
    val epoch: Int,
    val createdAt: String,
)

/** The text of an exported flow. */
@Serializable
private class ExportedFlow(
    val name: String,
    val graph: GraphDeclaration,
    val memory: Map<String, String>,
    val report: ReportDescriptor? = null,
)

fun Route.flowRoutes(backend: StandInBackend) {
    val versions = ConcurrentHashMap<FlowVersionId, FlowVersion>()
    val activeVersions = backend.activeVersions
    val views = ConcurrentHashMap<Pair<FlowId, NodeId>, NodeTableView>()

    fun allFlows() = synchronized(backend.flows) { backend.flows.values.toList() }

    fun saveVersion(flow: StoredFlow) {
        val version = FlowVersion(FlowVersionId(backend.nextId().toLong()), flow.id, flow.nodes, flow.memory, flow.epoch, backend.now())
        versions[version.id] = version
        activeVersions[flow.id] = version.id
    }

    fun uniqueName(name: String): String {
        val taken = allFlows().map { it.name }.toSet()
        return if (name !in taken) name else generateSequence(2) { it + 1 }.map { "$name ($it)" }.first { it !in taken }
    }

    fun newFlow(name: String, nodes: List<Node>, memory: Map<String, String> = emptyMap()): StoredFlow {
        val flow = StoredFlow(FlowId(backend.nextId().toString()), name, nodes, backend.now(), backend.newPermissions())
        flow.memory = memory
        backend.flows[flow.id] = flow
        saveVersion(flow)
        return flow
    }

    fun deleteFlow(flow: StoredFlow) {
        backend.flows.remove(flow.id)
        versions.values.removeIf { it.flowId == flow.id }
        activeVersions.remove(flow.id)
        views.keys.removeIf { it.first == flow.id }
    }

    /** Applies the changes to [flow] as graph epoch `epoch + 1` and sends them to the subscriptions of the flow. */
    suspend fun applyChanges(flow: StoredFlow, graphChanges: List<TransactionChangeSet>, memoryChanges: List<MemoryChangeSet>) {
        synchronized(flow) {
            graphChanges.forEach { change ->
                val kept = flow.nodes.filter { it.nodeId !in change.removedNodeIds }
                val added = change.addedNodes.associateBy { it.nodeId }
                flow.nodes = kept.map { added[it.nodeId] ?: it } + change.addedNodes.filter { node -> kept.none { it.nodeId == node.nodeId } }
            }
            flow.memory = memoryChanges.fold(flow.memory) { memory, change -> change.value?.let { memory + (change.key to it) } ?: (memory - change.key) }
            flow.epoch++
            flow.updatedAt = backend.now()
            flow.lastChangeSet = GraphAndMemoryChangeSet(graphChanges, memoryChanges, flow.epoch)
        }
        backend.publishFlowChange(flow.id)
    }

    fun StoredFlow.canExportDbt() = nodes.any { it is SourceNode }

    fun StoredFlow.descriptor() = FlowDescriptor(
        id, name, settings.description, createdAt, updatedAt, canExportDbt(), canExportDbt(), permissions.owner, permissions.roles.size, backend.flowJobIdOf(id),
    )

    fun StoredFlow.graph(): FlowGraphWithMetaMemory = FlowGraphWithMetaMemory(GraphDeclaration(nodes), GraphMetaMemory(memory), epoch)

    /** The flow of the path parameter [name]; an unknown flow is answered with 404. */
    suspend fun ApplicationCall.flow(name: String = "flowId"): StoredFlow? {
        val id = parameters[name] ?: request.queryParameters[name]
        return backend.flows[FlowId(id.orEmpty())] ?: null.also { respondText("Flow $id not found", status = HttpStatusCode.NotFound) }
    }

    suspend fun ApplicationCall.version(): FlowVersion? =
        parameters["flowVersionId"]?.toLongOrNull()?.let { versions[FlowVersionId(it)] }

    suspend fun ApplicationCall.importFlow(name: String, text: String) {
        val exported = runCatching { standInJson.decodeFromString<ExportedFlow>(text) }
            .getOrElse { return respond(FlowImportResult(error = "Not an exported flow: ${it.message}")) }
        val flow = newFlow(uniqueName(name.ifBlank { exported.name }), exported.graph.nodes, exported.memory)
        respond(FlowImportResult(flow.id, exported.report?.copy(flowId = flow.id)))
    }

    fun dbtModel(flow: StoredFlow): String =
        flow.nodes.filterIsInstance<SourceNode>().joinToString("\nunion all\n", "-- dbt model of the flow ${flow.name}\n") { node ->
            "select ${node.selectedFields.joinToString { it.field.name }} from {{ source('garrovio', '${node.dataImage.name}') }}"
        }

    route("/api/v1/flow") {
        val sortKeys = mapOf<String, (StoredFlow) -> String>(
            "name" to { it.name },
            "createdAt" to { it.createdAt },
            "updatedAt" to { it.updatedAt },
        )
        get { call.respond(call.sortedAsAsked(allFlows(), sortKeys).map { it.descriptor() }) }
        get("recent") {
            val newestFirst = compareByDescending<StoredFlow> { Instant.parse(it.updatedAt) }.thenByDescending { it.id.id.toInt() }
            call.respond(allFlows().sortedWith(newestFirst).map { it.descriptor() })
        }
        post("create") {
            val dto = call.receive<CreateFlowDto>()
            val flow = newFlow(if (dto.generateNewNameIfExist) uniqueName(dto.name) else dto.name, dto.nodes)
            val run = if (dto.startJobRunAndDeleteFlowAfter) backend.startRun(flow) { deleteFlow(flow) } else null
            call.respond(CreateFlowResponse(flow.id, flow.nodes.firstOrNull()?.nodeId, run))
        }
        post("copy/{flowId}") {
            val flow = call.flow() ?: return@post
            val copy = newFlow(uniqueName(flow.name), flow.nodes, flow.memory).apply { settings = flow.settings }
            call.respond(copy.id)
        }
        delete("{flowId}") {
            val flow = call.flow() ?: return@delete
            deleteFlow(flow)
            call.respond(flow.id)
        }
        post("{flowId}") {
            val flow = call.flow() ?: return@post
            val request = call.receive<UpdateFlowRequestPayload>()
            applyChanges(flow, request.graphChanges, request.memoryChanges)
            saveVersion(flow)
            call.respond(
                UpdateFlowResponse(
                    GraphDeclaration(flow.nodes).takeIf { request.graphChanges.isNotEmpty() },
                    GraphMetaMemory(flow.memory).takeIf { request.memoryChanges.isNotEmpty() },
                ),
            )
        }
        post("update-settings/{flowId}") {
            val flow = call.flow() ?: return@post
            flow.settings = call.receive<UpdateFlowSettingsRequestPayload>().flowSettings
            flow.updatedAt = backend.now()
            call.respond(HttpStatusCode.OK)
        }
        post("update-name/{flowId}") {
            val flow = call.flow() ?: return@post
            flow.name = call.receive<FlowRenameRequest>().newName
            flow.updatedAt = backend.now()
            call.respondText(flow.name)
        }
        get("permissions/{flowId}") {
            call.respond((call.flow() ?: return@get).permissions)
        }
        post("permissions/{flowId}") {
            val flow = call.flow() ?: return@post
            flow.permissions = flow.permissions.apply(call.receive<PermissionsDelta>())
            call.respond(flow.permissions)
        }

        get("version-descriptors/{flowId}") {
            val flow = call.flow() ?: return@get
            call.respond(
                versions.values.filter { it.flowId == flow.id }.sortedBy { it.id.id }
                    .map { FlowVersionDescriptor(flow.id, it.id, it.createdAt, activeVersions[flow.id] == it.id) },
            )
        }
        put("make-flow-version-active/{flowVersionId}") {
            val version = call.version()
            val flow = version?.let { backend.flows[it.flowId] } ?: return@put call.respondNull()
            val memoryChanges = (flow.memory.keys - version.memory.keys).map { MemoryChangeSet(it, null) } +
                version.memory.map { MemoryChangeSet(it.key, it.value) }
            applyChanges(flow, listOf(TransactionChangeSet(version.nodes, flow.nodes.map { it.nodeId })), memoryChanges)
            activeVersions[flow.id] = version.id
            call.respond(version.id)
        }
        put("create/by-flow-version/{flowVersionId}") {
            val version = call.version() ?: return@put call.respondNull()
            val name = backend.flows[version.flowId]?.name ?: "Flow ${version.flowId}"
            call.respond(newFlow(uniqueName(name), version.nodes, version.memory).id)
        }

        post("import") {
            val request = call.receive<ImportFlow>()
            call.importFlow(request.name, request.data)
        }
        post("import/file-path") {
            val request = call.receive<ImportFlow>()
            val file = File(request.data)
            if (!file.isFile) return@post call.respond(FlowImportResult(error = "File not found: ${request.data}"))
            call.importFlow(request.name, file.readText())
        }
        post("export") {
            val request = call.receive<ExportFlow>()
            val flow = backend.flows[request.flowId]
                ?: return@post call.respondText("Flow ${request.flowId} not found", status = HttpStatusCode.NotFound)
            call.respondText(standInJson.encodeToString(ExportedFlow(flow.name, GraphDeclaration(flow.nodes), flow.memory, request.report)))
        }
        get("export/dbt/{flowId}") {
            val flow = call.flow() ?: return@get
            if (!flow.canExportDbt()) return@get call.respondText("Flow ${flow.id} has no source to export", status = HttpStatusCode.BadRequest)
            call.respondText(dbtModel(flow))
        }
        get("export/dbt/git/{flowId}") {
            val flow = call.flow() ?: return@get
            if (!flow.canExportDbt()) return@get call.respondText("Flow ${flow.id} has no source to export", status = HttpStatusCode.BadRequest)
            call.respondText("models/${flow.name.lowercase().replace(Regex("\\W+"), "_")}.sql")
        }

        get("node-table-view/{flowId}/{nodeId}") {
            val flow = call.flow() ?: return@get
            val nodeId = NodeId(call.parameters["nodeId"]!!)
            call.respond(views[flow.id to nodeId] ?: return@get call.respondText("Node $nodeId has no views", status = HttpStatusCode.NotFound))
        }
        post("node-table-view") {
            val request = call.receive<UpdateTableViews>()
            val flow = backend.flows[request.flowId]
            if (flow?.nodes?.none { it.nodeId == request.nodeId } != false) {
                return@post call.respondText("Node ${request.nodeId} of flow ${request.flowId} not found", status = HttpStatusCode.NotFound)
            }
            views[request.flowId to request.nodeId] = NodeTableView(request.flowId, request.nodeId, request.views)
            call.respondText(request.nodeId.id)
        }
    }

    route("/api/v1/design") {
        get("flow-graph/{flowId}") {
            call.respond((call.flow() ?: return@get).graph())
        }
        get("flow-version-graph/{flowId}/{flowVersionId}") {
            val flow = call.flow() ?: return@get
            val version = call.version()?.takeIf { it.flowId == flow.id }
                ?: return@get call.respondText("Flow ${flow.id} has no version ${call.parameters["flowVersionId"]}", status = HttpStatusCode.NotFound)
            call.respond(FlowGraphWithMetaMemory(GraphDeclaration(version.nodes), GraphMetaMemory(version.memory), version.epoch))
        }
        post("export-local-destination-node/{flowId}/{nodeId}") {
            val flow = call.flow() ?: return@post
            val node = flow.nodes.find { it.nodeId.id == call.parameters["nodeId"] }
                ?: return@post call.respondText("Node ${call.parameters["nodeId"]} not found", status = HttpStatusCode.NotFound)
            call.respond(DestinationNodeResult(node.nodeId, nodeTable(node)?.rows?.size ?: 0))
        }
        post("close") {
            val flow = call.flow() ?: return@post
            call.respondText("Job run container of flow ${flow.id} closed")
        }
        post("update-node-on-server") {
            val request = call.receive<AppApiRequest<DesignRunChangeNodePayload>>()
            val (flowId, node) = request.payload
            val flow = backend.flows[flowId]
            if (flow?.nodes?.none { it.nodeId == node.nodeId } != false) {
                return@post call.respond(AppApiResponse<Unit>(request.id, error = "Node ${node.nodeId} of flow $flowId not found"))
            }
            applyChanges(flow, listOf(TransactionChangeSet(addedNodes = listOf(node))), emptyList())
            call.respond(AppApiResponse(request.id, Unit))
        }
    }

    flowSubscriptions(backend)
}
