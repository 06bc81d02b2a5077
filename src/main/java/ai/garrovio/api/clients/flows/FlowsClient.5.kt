package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.ExportFlow
import ai.garrovio.api.types.FlowImportResult
import ai.garrovio.api.types.ImportFlow
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class FlowsClient(
    private val client: HttpClient,
) {

    /**
     * import a flow by body
     */
    suspend fun importFlow(name: String, data: String): FlowImportResult? {
        val response = client.post("/api/v1/flow/import") {
            setBody(ImportFlow(name, data))
        }
        return response.body<FlowImportResult?>()
    }

    /**
     * import a flow by file path
     */
    suspend fun importFlowFromPath(name: String, path: String): FlowImportResult? {
        val response = client.post("/api/v1/flow/import/file-path") {
            setBody(ImportFlow(name, path))
        }
        return response.body<FlowImportResult?>()
    }

    /**
     * export a flow
     */
    suspend fun exportFlow(flowId: String, report: ReportDescriptor? = null): String? {
        val response = client.post("/api/v1/flow/export") {
            setBody(ExportFlow(FlowId(flowId), report))
        }
        return response.body<String?>()
    }

}
