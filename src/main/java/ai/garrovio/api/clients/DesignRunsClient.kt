/*
 * Wraps an injected Ktor HttpClient to call the design API: two GET calls fetch a flow graph, by
 * flow or by flow version, and three POST calls export a node, close a job run container and send
 * a node change. Only the two graph reads run under NonCancellable.
 */
package ai.garrovio.api.clients

import ai.garrovio.graph.flow.FlowGraphWithMetaMemory
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.graph.DesignRunChangeNodePayload
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DesignRunsClient(
    private val client: HttpClient,
) {

    suspend fun flowGraph(flowId: FlowId): FlowGraphWithMetaMemory {
        // NonCancellable lets the request and its deserialization finish even if the calling
        // coroutine is cancelled mid-fetch.
        return withContext(NonCancellable) {
            client.get("/api/v1/design/flow-graph/${flowId.id}").body()
        }
    }

    suspend fun flowVersionGraph(flowId: FlowId, flowVersionId: FlowVersionId): FlowGraphWithMetaMemory {
        return withContext(NonCancellable) {
            client.get("/api/v1/design/flow-version-graph/${flowId.id}/${flowVersionId.id}").body()
        }
    }

    suspend fun exportLocalDestinationNode(flowId: FlowId, nodeId: NodeId) {
        // The response body is read and its value discarded, so the caller gets no result.
        client.post("/api/v1/design/export-local-destination-node/${flowId.id}/${nodeId.id}").body<Any>()
    }

    suspend fun closeJobRunContainer(flowId: FlowId) {
        client.post("/api/v1/design/close") {
            parameter("flowId", flowId)
        }.body<String>()
    }

    suspend fun updateNodeOnServer(payload: DesignRunChangeNodePayload): AppApiResponse<Unit> {
        // Each call wraps the payload with a freshly generated id, so repeated updates go out as
        // distinct requests.
        val apiRequest = AppApiRequest(idGenerator.generateId(), payload)
        return client.post("/api/v1/design/update-node-on-server") {
            setBody(apiRequest)
        }.body()
    }
}
