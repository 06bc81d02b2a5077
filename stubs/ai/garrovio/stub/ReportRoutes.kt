/*
 * Stand-in of the Garrovio back end: the routes of reports. Each flow has its report (made on first use), copies of
 * reports belong to the same flow; blocks are charts and tables of the flow's nodes.
 */
package ai.garrovio.stub

import ai.garrovio.report.ReportAddChartBlockDTO
import ai.garrovio.report.ReportAddTableBlockDTO
import ai.garrovio.report.ReportBlock
import ai.garrovio.report.ReportCopyDTO
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.report.ReportGetDTO
import ai.garrovio.report.ReportGetOrCreateDTO
import ai.garrovio.report.ReportMeta
import ai.garrovio.report.ReportRenameDTO
import ai.garrovio.report.ReportUpdateDTO
import ai.garrovio.types.identifiers.FlowId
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
import java.util.concurrent.ConcurrentHashMap

private suspend fun ApplicationCall.respondNotFound(text: String) = respondText(text, status = HttpStatusCode.NotFound)

fun Route.reportRoutes(backend: StandInBackend) {
    val reports = ConcurrentHashMap<String, ReportDescriptor>()

    fun inOrder() = reports.values.sortedBy { it.id.toInt() }

    fun create(flowId: FlowId, name: String, blocks: List<ReportBlock>) =
        ReportDescriptor("${backend.nextId()}", flowId, name, blocks).also { reports[it.id] = it }

    /** The report of the flow, made when it has none; null for an unknown flow. */
    fun reportOf(flowId: FlowId): ReportDescriptor? = synchronized(reports) {
        inOrder().firstOrNull { it.flowId == flowId }
            ?: backend.flows[flowId]?.let { create(flowId, it.name, emptyList()) }
    }

    /** Answers the report of [flowId] with a block of [type] added at [position] (the end when null). */
    suspend fun ApplicationCall.addBlock(flowId: FlowId, position: Int?, type: String, nodeId: NodeId?) {
        val report = reportOf(flowId) ?: return respondNotFound("Flow $flowId not found")
        val at = position ?: report.blocks.size
        if (at !in 0..report.blocks.size) {
            val text = "Position $at is out of the report's ${report.blocks.size} blocks"
            return respondText(text, status = HttpStatusCode.BadRequest)
        }
        val blocks = report.blocks.toMutableList().apply { add(at, ReportBlock(type, nodeId)) }
        respond(report.copy(blocks = blocks).also { reports[it.id] = it })
    }

    /** Answers [change] of the report [id], or 404. */
    suspend fun ApplicationCall.change(id: String, change: (ReportDescriptor) -> ReportDescriptor) {
        val report = reports[id] ?: return respondNotFound("Report $id not found")
        respond(change(report).also { reports[id] = it })
    }

    route("/api/v1/reports") {
        get {
            val keys = mapOf<String, (ReportMeta) -> String>("name" to { it.name }, "flowId" to { it.flowId.id })
            val metas = inOrder().map { ReportMeta(it.id, it.flowId, it.name) }
            call.respond(call.sortedAsAsked(metas, keys))
        }
        post { reports[call.receive<ReportGetDTO>().reportId]?.let { call.respond(it) } ?: call.respondNull() }
        post("/get-or-put") {
            val flowId = call.receive<ReportGetOrCreateDTO>().flowId
            reportOf(flowId)?.let { call.respond(it) }
                ?: call.respondNotFound("Flow $flowId not found")
        }
        post("/copy") {
            val dto = call.receive<ReportCopyDTO>()
            reports[dto.reportId]?.let { call.respond(create(it.flowId, dto.name, it.blocks)) } ?: call.respondNull()
        }
        post("/rename") {
            val dto = call.receive<ReportRenameDTO>()
            call.change(dto.reportId) { it.copy(name = dto.name) }
        }
        post("/block/add/chart") {
            val dto = call.receive<ReportAddChartBlockDTO>()
            call.addBlock(dto.flowId, dto.position, "chart", dto.nodeId)
        }
        post("/block/add/table") {
            val dto = call.receive<ReportAddTableBlockDTO>()
            call.addBlock(dto.flowId, dto.position, "table", dto.nodeId)
        }
        put("/update") {
            val dto = call.receive<ReportUpdateDTO>()
            call.change(dto.reportId) { it.copy(blocks = dto.blocks) }
        }
        delete("/{reportId}") {
            val id = call.parameters["reportId"]!!
            reports.remove(id)?.let { call.respondText(id) }
                ?: call.respondNotFound("Report $id not found")
        }
    }
}
