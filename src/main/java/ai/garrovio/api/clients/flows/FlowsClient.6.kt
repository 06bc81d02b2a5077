package ai.garrovio.api.clients.flows

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeRequestPayload
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.nodes.base.NodeStateWithData
import ai.garrovio.graph.nodes.base.NodeStates
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

public class FlowsClient(
    private val client: HttpClient,
    private val garrovioWebsocketClient: GarrovioWebsocketClient,
) {

    public suspend fun exportFlowAsDbt(flowId: String): String? {
        return client.get("/api/v1/flow/export/dbt/$flowId") {}.body<String?>()
    }

    public suspend fun exportFlowAsDbtToGit(flowId: String): String? {
        return client.get("/api/v1/flow/export/dbt/git/$flowId") {}.body<String?>()
    }

    public fun allNodesChangedFlow(flowId: FlowId): Flow<NodeStates> {
        val request = SubscribeAllNodesStateChangeRequestPayload(
            flowId = flowId,
        )
        return garrovioWebsocketClient.subscribe<NodeStates>(request)
            .map { it }
    }

    public fun nodeChangedFlow(
        flowId: FlowId,
        nodeId: NodeId,
    ): Flow<NodeStateWithData> {
        val request = SubscribeNodeStateChangeRequestPayload(
            flowId = flowId,
            nodeId = nodeId,
        )
        return garrovioWebsocketClient.subscribe<NodeStateWithData>(request)
            .map { it }
            .map { nodeState -> nodeState }
            .map { it }
    }

    public fun flowGraphChangedFlow(
        flowId: FlowId,
    ): Flow<GraphAndMemoryChangeSet> {
        val request = SubscribeFlowGraphChangeRequestPayload(
            flowId = flowId,
        )
        return garrovioWebsocketClient.subscribe<GraphAndMemoryChangeSet>(request)
            .map { it }
    }
}
