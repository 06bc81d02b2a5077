package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.FlowRenameRequest
import ai.garrovio.api.types.flow.UpdateFlowRequestPayload
import ai.garrovio.api.types.flow.UpdateFlowResponse
import ai.garrovio.api.types.flow.UpdateFlowSettingsRequestPayload
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class FlowsClient(private val client: HttpClient) {

  suspend fun updateFlow(
    flowId: FlowId,
    graphChanges: List<TransactionChangeSet>,
    memoryChanges: List<MemoryChangeSet>,
    epoch: Int,
  ): UpdateFlowResponse {
    val response = client.post("/api/v1/flow/$flowId") {
      setBody(
        UpdateFlowRequestPayload(
          flowId,
          graphChanges,
          memoryChanges,
          epoch,
        )
      )
    }
    return response.body()
  }

  suspend fun updateFlowSettings(
    flowId: FlowId,
    settings: ExactFlowSettings,
  ) {
    client.post("/api/v1/flow/update-settings/$flowId") {
      setBody(
        UpdateFlowSettingsRequestPayload(settings)
      )
    }
  }

  suspend fun renameFlow(
    flowId: String,
    flowName: String,
  ): String? {
    return client.post("/api/v1/flow/update-name/$flowId") {
      setBody(FlowRenameRequest(flowName))
    }.body<String?>()
  }
}
