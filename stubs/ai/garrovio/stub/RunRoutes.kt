/*
 * Stand-in of the Garrovio back end: the routes of flow jobs and job runs, and the live updates of job runs. A run
 * moves on by itself (CREATED, RUNNING, COMPLETED) and reads the data of its flow's nodes; reports are in
 * ReportRoutes.kt.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.api.types.GetTableBlockDTO
import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.flow.FlowJobCreateEvent
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeResultPayload
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeResultPayload
import ai.garrovio.core.api.job.PageInfo
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.FieldInfo
import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.api.DataDestinationInfo
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.run.api.StartJobRunDTO
import ai.garrovio.types.graph.run.api.StopJobRunDTO
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.application
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long a run stays in each state before it moves on. */
private const val STAND_IN_RUN_STEP_MILLIS = 300L

private class StoredFlowJob(
    val id: FlowJobId,
    val flowId: FlowId,
    val name: String,
    val createdAt: String,
    val permissions: Permissions?,
) {
    var jobSchedule: String? = null
    var apiKey: String? = null
    var isDeleted = false
}

/** The data a node of a run produced: its fields and rows. */
private class NodeTable(val fields: List<FieldInfo>, val rows: List<List<String>>)

private class StoredRun(
    val id: JobRunId,
    val flow: StoredFlow,
    val flowJob: StoredFlowJob,
    val flowVersion: FlowVersionId,
    val nodes: List<Node>,
    val createdAt: String,
    val deleteOnCompletion: Boolean,
) {
    @Volatile
    var state = JobRunState.CREATED
    var finishedAt: String? = null
    val logs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val sqlLogs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    var data: Map<NodeId, NodeTable> = emptyMap()

    /** Moves to [to] if the run is still in one of [from]; false when it has moved on otherwise (e.g. stopped). */
    fun moveTo(to: JobRunState, vararg from: JobRunState): Boolean = synchronized(this) {
        (state in from).also { if (it) state = to }
    }

    fun descriptor() = JobRunDescriptor(
        id = id,
        name = "${flowJob.name} #$id",
        flowId = flow.id,
        flowName = flow.name,
        flowVersion = flowVersion,
        flowJobId = flowJob.id,
        state = state,
        hasSqlLog = sqlLogs.isNotEmpty(),
        createdAt = createdAt,
        finishedAt = finishedAt,
        creator = JobRunCreator.MANUAL,
        destinations = data.map { (nodeId, table) -> DestinationNodeResult(nodeId, table.rows.size) }.toTypedArray(),
        permissions = flowJob.permissions,
        jobRunProgressStateInfo = JobRunProgressStateInfo(data.size, nodes.size),
        runPlan = nodes.mapIndexed { order, node -> JobRunPlanInfo(node.nodeId, order) },
        apiPayload = null,
    )
}

/** The rows of the file a source node reads, narrowed to its selected fields; other nodes give no data. */
private fun Node.readTable(): NodeTable {
    if (this !is SourceNode) return NodeTable(emptyList(), emptyList())
    fun DataImage.file(): FileDataImage = when (this) {
        is FileDataImage -> this
        is DriveDataImage -> dataImage.file()
    }
    val image = dataImage.file()
    val csv = readCsv(image.fileLink.filePath, image.fileFormat.delimiter)
    val fields = selectedFields.map { it.field }.ifEmpty { image.schema.fields }
        .ifEmpty { csv.header.map { FieldInfo(it, it) } }
    val columns = fields.map { csv.header.indexOf(it.name) }
    return NodeTable(fields, csv.rows.map { row -> columns.map { row.getOrElse(it) { "" } } })
}

private suspend fun ApplicationCall.respondNotFound(text: String) = respondText(text, status = HttpStatusCode.NotFound)

fun Route.runRoutes(backend: StandInBackend) {
    val flowJobs = ConcurrentHashMap<FlowJobId, StoredFlowJob>()
    val runs = ConcurrentHashMap<JobRunId, StoredRun>()

    fun lastRun(matches: (StoredRun) -> Boolean) = runs.values.filter(matches).maxByOrNull { it.id.id.toInt() }

    fun StoredFlowJob.descriptor() = FlowJobDescriptor(
        id = id,
        flowId = flowId,
        name = name,
        flowName = backend.flows[flowId]?.name ?: name,
        createdAt = createdAt,
        isDeleted = isDeleted,
        jobSchedule = jobSchedule,
        lastJobRun = lastRun { it.flowJob == this }?.descriptor(),
        apiKey = apiKey,
        permissions = permissions,
    )

    fun createFlowJob(flow: StoredFlow, name: String, permissions: Permissions?) =
        StoredFlowJob(FlowJobId("${backend.nextId()}"), flow.id, name, backend.now(), permissions)
            .also { flowJobs[it.id] = it }

    fun flowJobOf(flowId: String) = flowJobs.values.firstOrNull { it.flowId.id == flowId && !it.isDeleted }

    suspend fun publish(run: StoredRun) {
        val descriptor = run.descriptor()
        backend.hub.publish { it is SubscribeJobRunStateChangeRequestPayload && it.jobRunId == run.id }
        backend.hub.push(SubscribeFlowJobRunLifeResultPayload(descriptor)) {
            it is SubscribeFlowJobRunLifeRequestPayload && it.flowJobId == run.flowJob.id
        }
    }

    suspend fun execute(run: StoredRun) {
        delay(STAND_IN_RUN_STEP_MILLIS)
        if (!run.moveTo(JobRunState.RUNNING, JobRunState.CREATED)) return
        run.logs += "Job run ${run.id} of flow ${run.flow.name} started"
        publish(run)
        delay(STAND_IN_RUN_STEP_MILLIS)
        val data = run.nodes.associate { node ->
            node.nodeId to runCatching { node.readTable() }.getOrElse {
                run.logs += "Node ${node.nodeId} failed: ${it.message}"
                if (run.moveTo(JobRunState.FAILED, JobRunState.RUNNING)) run.finishedAt = backend.now()
                publish(run)
                return
            }
        }
        data.forEach { (nodeId, table) ->
            run.logs += "Node $nodeId: ${table.rows.size} rows"
            if (table.fields.isNotEmpty()) run.sqlLogs += "SELECT ${table.fields.joinToString { it.name }} FROM \"$nodeId\""
        }
        run.data = data
        if (!run.moveTo(JobRunState.COMPLETED, JobRunState.RUNNING)) return
        run.finishedAt = backend.now()
        run.logs += "Job run ${run.id} completed"
        publish(run)
        if (run.deleteOnCompletion) runs.remove(run.id)
    }

    /** Starts a run of [flow]'s active version; [onEnd] is called once the run has ended. */
    suspend fun startRun(flow: StoredFlow, deleteOnCompletion: Boolean, onEnd: suspend () -> Unit = {}): StoredRun {
        val flowJob = flowJobOf(flow.id.id) ?: createFlowJob(flow, flow.name, flow.permissions.toPermissions())
        val run = StoredRun(
            JobRunId("${backend.nextId()}"), flow, flowJob, backend.activeVersions.getValue(flow.id), flow.nodes,
            backend.now(), deleteOnCompletion,
        )
        runs[run.id] = run
        publish(run)
        application.launch { try { execute(run) } finally { onEnd() } }
        return run
    }

    backend.startRun = { flow, onEnd -> startRun(flow, false, onEnd).descriptor() }
    backend.flowJobIdOf = { flowJobOf(it.id)?.id }

    backend.hub.onSubscribe(SubscribeJobRunStateChangeRequestPayload::class) { payload, _ ->
        runs[payload.jobRunId]?.let { SubscribeJobRunStateChangeResultPayload(it.descriptor()) }
    }
    backend.hub.onSubscribe(SubscribeFlowJobRunLifeRequestPayload::class) { payload, _ ->
        lastRun { it.flowJob.id == payload.flowJobId }?.let { SubscribeFlowJobRunLifeResultPayload(it.descriptor()) }
    }

    route("/api/v1/flow-job") {
        post("/create") {
            val event = call.receive<FlowJobCreateEvent>()
            val flow = backend.flows[event.flowId]
                ?: return@post call.respondNotFound("Flow ${event.flowId} not found")
            val flowJob = createFlowJob(flow, event.name, event.permissions).apply { jobSchedule = event.jobSchedule }
            call.respond(flowJob.id)
        }
        get("/all") {
            val keys = mapOf<String, (StoredFlowJob) -> String>("name" to { it.name }, "createdAt" to { it.createdAt })
            val live = flowJobs.values.filter { !it.isDeleted }.sortedBy { it.id.id.toInt() }
            call.respond(call.sortedAsAsked(live, keys).map { it.descriptor() })
        }
        get("/flow/{flowId}") {
            val flowId = call.parameters["flowId"]!!
            val flowJob = flowJobOf(flowId)
                ?: return@get call.respondNotFound("No flow job of flow $flowId")
            call.respond(flowJob.descriptor())
        }

        /** Runs [change] on the flow job of the path, or answers 404. */
        suspend fun ApplicationCall.withFlowJob(change: suspend (StoredFlowJob) -> Unit) {
            val id = parameters["flowJobId"]!!
            flowJobs[FlowJobId(id)]?.let { change(it) } ?: respondNotFound("Flow job $id not found")
        }
        get("/{flowJobId}") { call.withFlowJob { call.respond(it.descriptor()) } }
        delete("/{flowJobId}") { call.withFlowJob { it.isDeleted = true; call.respond(HttpStatusCode.OK) } }
        put("/update-schedule/{flowJobId}") {
            call.withFlowJob { it.jobSchedule = call.request.queryParameters["cronString"]; call.respond(HttpStatusCode.OK) }
        }
        put("/generate-api-key/{flowJobId}") {
            call.withFlowJob { it.apiKey = "${it.id}-${UUID.randomUUID()}"; call.respond(HttpStatusCode.OK) }
        }
        delete("/reset-api-key/{flowJobId}") { call.withFlowJob { it.apiKey = null; call.respond(HttpStatusCode.OK) } }
    }

    route("/api/v1/runtime/job-run") {
        post("/start") {
            val dto = call.receive<StartJobRunDTO>()
            val flow = backend.flows[dto.flowId]
                ?: return@post call.respondNotFound("Flow ${dto.flowId} not found")
            call.respond(startRun(flow, dto.deleteOnCompletion).descriptor())
        }
        post("/stop") {
            val id = call.receive<StopJobRunDTO>().jobRunId
            val run = runs[id] ?: return@post call.respondNotFound("Job run $id not found")
            if (!run.moveTo(JobRunState.STOPPED, JobRunState.CREATED, JobRunState.RUNNING)) {
                return@post call.respondText("Job run $id is ${run.state}", status = HttpStatusCode.Conflict)
            }
            run.finishedAt = backend.now()
            run.logs += "Job run $id stopped"
            publish(run)
            call.respond(id)
        }
        post("/delete") {
            val id = call.receive<JobRunId>()
            val run = runs.remove(id) ?: return@post call.respondNotFound("Job run $id not found")
            run.moveTo(JobRunState.STOPPED, JobRunState.CREATED, JobRunState.RUNNING)
            call.respond(id)
        }
        get {
            val keys = mapOf<String, (StoredRun) -> String>(
                "name" to { it.descriptor().name },
                "flowName" to { it.flow.name },
                "state" to { it.state.name },
                "createdAt" to { it.createdAt },
            )
            call.respond(call.sortedAsAsked(runs.values.sortedBy { it.id.id.toInt() }, keys).map { it.descriptor() })
        }
        get("/by-flow-job/{flowJobId}") {
            val flowJobId = FlowJobId(call.parameters["flowJobId"]!!)
            val ofFlowJob = runs.values.filter { it.flowJob.id == flowJobId }.sortedBy { it.id.id.toInt() }
            call.respond(ofFlowJob.map { it.descriptor() })
        }
        get("/last") {
            val flowId = call.request.queryParameters["flowId"]
            val run = lastRun { it.flow.id.id == flowId }
                ?: return@get call.respondNotFound("Flow $flowId has no job run")
            call.respond(run.descriptor())
        }
        get("/{jobRunId}") {
            runs[JobRunId(call.parameters["jobRunId"]!!)]?.let { call.respond(it.descriptor()) } ?: call.respondNull()
        }
        /** Answers the lines [logs] picks of the run of the path, or 404. */
        suspend fun ApplicationCall.respondLogs(logs: (StoredRun) -> List<String>) {
            val id = parameters["jobRunId"]!!
            runs[JobRunId(id)]?.let { respond(logs(it).toList()) } ?: respondNotFound("Job run $id not found")
        }
        get("/logs/{jobRunId}") { call.respondLogs { it.logs } }
        get("/sql-logs/{jobRunId}") { call.respondLogs { it.sqlLogs } }
        get("/data-destination-node/{flowId}/{nodeId}") {
            val flowId = call.parameters["flowId"]!!
            val nodeId = NodeId(call.parameters["nodeId"]!!)
            val run = lastRun { it.flow.id.id == flowId && nodeId in it.data }
                ?: return@get call.respondNotFound("Node $nodeId of flow $flowId has no data")
            call.respond(DataDestinationInfo(nodeId, "job-run/${run.id}/$nodeId", run.data.getValue(nodeId).rows.size))
        }
        post("/production/table-block") {
            val dto = call.receive<GetTableBlockDTO>()
            val table = runs[dto.jobRunId]?.data?.get(dto.nodeId)
                ?: return@post call.respondNotFound("Node ${dto.nodeId} of job run ${dto.jobRunId} has no data")
            val rows = table.rows.take(dto.blockRowLimit ?: table.rows.size)
            val columns = table.fields.take(dto.blockColumnLimit ?: table.fields.size).mapIndexed { index, field ->
                StringTableColumn(field, rows.map { it[index] })
            }
            call.respond(TableData(fetchId = "${dto.jobRunId}/${dto.nodeId}", columns = columns, rowsCount = rows.size))
        }
        /** Page [currentPage] (counted from 0) of [pageSize] rows of a node's data. */
        get("/production/pages/{jobRunId}/{nodeId}/{currentPage}/{pageSize}") {
            val table = runs[JobRunId(call.parameters["jobRunId"]!!)]?.data?.get(NodeId(call.parameters["nodeId"]!!))
                ?: return@get call.respondNull()
            val currentPage = call.parameters["currentPage"]!!.toInt()
            val pageSize = call.parameters["pageSize"]!!.toInt()
            val rows = table.rows.drop(currentPage * pageSize).take(pageSize)
            call.respond(PageInfo(currentPage, pageSize, table.rows.size, rows))
        }
    }

    reportRoutes(backend)
}
