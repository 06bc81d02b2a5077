package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.APISearchParams
import ai.garrovio.api.types.CreateFlowParams
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.api.types.UpdateTableViews
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class FlowsClient(
    private val client: HttpClient
) {
    private companion object {
        val logger = KotlinLogging.logger {}
    }

    suspend fun createFlowWithParams(flowName: String, params: CreateFlowParams?): CreateFlowResponse? =
        when {
            params == null -> {
                this.createFlow(flowName)
            }
            params.fileDataImage != null -> {
                this.createFlowWithSource(flowName, params.fileDataImage)
            }
            params.searchCategory != null -> {
                this.createFlowWithSimpleSearch(flowName, params.searchCategory)
            }
            params.apiSearchParams != null -> {
                this.createFlowWithSearchParams(flowName, params.apiSearchParams)
            }
            else -> null
        }

    suspend fun getNodeTableViews(flowId: FlowId, nodeId: NodeId): NodeTableView? =
        try {
            val response = this.client.get("/api/v1/flow/node-table-view/$flowId/$nodeId")
            response.body<NodeTableView?>()
        } catch (e: Exception) {
            null
        }

    suspend fun updateNodeTableViews(
        flowId: FlowId,
        nodeId: NodeId,
        views: ViewsToApply
    ): String? {
        val response = client.post("/api/v1/flow/node-table-view") {
            setBody(
                UpdateTableViews(
                    flowId = flowId,
                    nodeId = nodeId,
                    viewsToApply = views
                )
            )
        }
        return response.body<String?>()
    }
}
