package ai.garrovio.api.clients.flows

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowVersionDescriptor
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpMethod

class FlowsClient(
    private val client: HttpClient,
    internal val garrovioWebsocketClient: GarrovioWebsocketClient
) {

    private companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    suspend fun allFlows(sortBy: String?, sortType: String?): List<FlowDescriptor> {
        return client.request("/api/v1/flow") {
            sortBy?.let { parameter("sortBy", it) }
            sortType?.let { parameter("sortType", it) }
            method = HttpMethod.Get
        }.body<List<FlowDescriptor>>()
    }

    suspend fun recentFlows(): List<FlowDescriptor> =
        client.request("/api/v1/flow/recent") {
            method = HttpMethod.Get
        }.body<List<FlowDescriptor>>()

    suspend fun flowVersionDescriptors(flowId: String): List<FlowVersionDescriptor> {
        // Returned in descending order
        return client.request("/api/v1/flow/version-descriptors/$flowId") {
            method = HttpMethod.Get
        }.body<List<FlowVersionDescriptor>>()
            .sortedWith(FlowsClientFlowVersionDescriptorsInlinedSortedByDescendingClosure<FlowVersionDescriptor>())

    }

    internal val tableDataClientCacheState = TableDataClientCacheState()

}
