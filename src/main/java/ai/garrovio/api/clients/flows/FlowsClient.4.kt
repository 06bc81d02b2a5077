package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.CreateFlowDto
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Client for the flow API: creates, copies and deletes flows.
 */
public class FlowsClient(
    private val client: HttpClient,
) {
    /**
     * The `POST /api/v1/flow/create`.
     */
    public suspend fun createFlow(
        name: String,
        nodes: List<Node> = emptyList(),
        isDraftNodes: Boolean = false,
        generateNewNameIfExist: Boolean = false,
        startJobRun: Boolean = false,
    ): CreateFlowResponse = client.post("/api/v1/flow/create") {
        setBody(
            CreateFlowDto(
                name = name,
                nodes = nodes,
                isDraftNodes = isDraftNodes,
                generateNewNameIfExist = generateNewNameIfExist,
                startJobRun = startJobRun,
            ),
        )
    }.body<CreateFlowResponse>()

    /**
     * The `POST /api/v1/flow/copy/{flowId}`.
     */
    public suspend fun copyFlow(flowId: String): FlowId = client.post("/api/v1/flow/copy/$flowId") {}.body<FlowId>()

    /**
     * The `DELETE /api/v1/flow/{flowId}`.
     */
    public suspend fun deleteFlow(flowId: String): FlowId = client.delete("/api/v1/flow/$flowId") {}.body<FlowId>()

}
