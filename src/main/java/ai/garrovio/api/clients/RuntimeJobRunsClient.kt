/*
 * Wraps the runtime job-run API: most methods send one Ktor request under /api/v1/runtime/job-run
 * and decode the response body into the declared return type, with relative paths resolved by
 * whatever defaults the injected HttpClient carries. The two subscribe methods follow one pipeline
 * on the shared GarrovioWebsocketClient. Each builds a WS_SUBSCRIBE request, launches a subscribe
 * task in the websocket client's scope, and narrows its shared result flow to responses for that
 * request. It then converts the payloads through mapWithTryCatch and attaches a completion handler
 * that receives the same request object. The subscribe task is launched when the method is called,
 * before any collector exists.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClientSubscribeFilterFlow
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClientSubscribeInitMessage
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClientSubscribeStartLog
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClientSubscribeTask
import ai.garrovio.api.types.GetTableBlockDTO
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.core.api.job.PageInfo
import ai.garrovio.core.table.TableData
import ai.garrovio.tools.coroutines.mapWithTryCatch
import ai.garrovio.types.api.DataDestinationInfo
import ai.garrovio.types.graph.run.api.StartJobRunDTO
import ai.garrovio.types.graph.run.api.StopJobRunDTO
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

/**
 * Job runs, logs, table data, and real-time subscriptions.
 */
class RuntimeJobRunsClient(
    private val client: HttpClient,
    private val garrovioWebsocketClient: GarrovioWebsocketClient
) {
    /**
     * The typed identifiers contribute only their id values as path segments, with flow before
     * node.
     */
    suspend fun getDataDestinationInfo(flowId: FlowId, nodeId: NodeId): DataDestinationInfo {
        val response = client.get("/api/v1/runtime/job-run/data-destination-node/${flowId.id}/${nodeId.id}")
        return response.body()
    }

    /**
     * The deleteOnCompletion flag defaults to false and travels in the StartJobRunDTO body along
     * with the flow id.
     */
    suspend fun startJobRun(flowId: FlowId, deleteOnCompletion: Boolean = false): JobRunDescriptor {
        val response = client.post("/api/v1/runtime/job-run/start") {
            setBody(StartJobRunDTO(flowId, deleteOnCompletion))
        }
        return response.body()
    }

    /**
     * Returns the JobRunId that the server decodes from the response, not the argument passed in.
     */
    suspend fun stopJobRun(jobRunId: JobRunId): JobRunId {
        val response = client.post("/api/v1/runtime/job-run/stop") {
            setBody(StopJobRunDTO(jobRunId))
        }
        return response.body()
    }

    /**
     * Unlike stop, the body is the bare JobRunId rather than a DTO wrapper.
     */
    suspend fun deleteJobRun(jobRunId: JobRunId): JobRunId {
        val response = client.post("/api/v1/runtime/job-run/delete") {
            setBody(jobRunId)
        }
        return response.body()
    }

    /**
     * A null sort argument adds no query parameter at all, so passing both as null sends a request
     * with no query string.
     */
    suspend fun allJobRuns(sortBy: String?, sortType: String?): List<JobRunDescriptor> {
        val response = client.get("/api/v1/runtime/job-run") {
            sortBy?.let { parameter("sortBy", it) }
            sortType?.let { parameter("sortType", it) }
        }
        return response.body()
    }

    /**
     * The flow job id is a plain String placed directly in the path, without the typed-id
     * unwrapping used elsewhere.
     */
    suspend fun getJobRunsByFlowJob(flowJobId: String): List<JobRunDescriptor> {
        val response = client.get("/api/v1/runtime/job-run/by-flow-job/$flowJobId")
        return response.body()
    }

    suspend fun lastJobRun(flowId: String): JobRunDescriptor? {
        val response = client.get("/api/v1/runtime/job-run/last") {
            parameter("flowId", flowId)
        }
        // Only a 404 status is turned into null; every other status is handed to body() and
        // decoded as a descriptor.
        return if (response.status == HttpStatusCode.NotFound) null else response.body()
    }

    /**
     * Takes the id as a raw String and decodes the body directly, with no status check.
     */
    suspend fun getJobRunById(jobRunId: String): JobRunDescriptor? {
        val response = client.get("/api/v1/runtime/job-run/$jobRunId")
        return response.body()
    }

    /**
     * Each element of the returned list is one log line as the server sent it.
     */
    suspend fun getLogs(jobRunId: JobRunId): List<String> {
        val response = client.get("/api/v1/runtime/job-run/logs/${jobRunId.id}")
        return response.body()
    }

    /**
     * The same shape as getLogs, but it reads from the sql-logs endpoint.
     */
    suspend fun getSqlLogs(jobRunId: JobRunId): List<String> {
        val response = client.get("/api/v1/runtime/job-run/sql-logs/${jobRunId.id}")
        return response.body()
    }

    /**
     * Uses POST because the block request is sent as a GetTableBlockDTO body, not as path
     * parameters.
     */
    suspend fun getJobRunRuntimeTableBlock(dto: GetTableBlockDTO): TableData {
        val response = client.post("/api/v1/runtime/job-run/production/table-block") {
            setBody(dto)
        }
        return response.body()
    }

    suspend fun getJobRunRuntimeTablePage(
        jobRunId: String,
        nodeId: String,
        currentPage: Int,
        pageSize: Int
    ): PageInfo? {
        // All four arguments become path segments, so page 2 with size 50 ends in
        // .../pages/{jobRunId}/{nodeId}/2/50.
        val response = client.get("/api/v1/runtime/job-run/production/pages/$jobRunId/$nodeId/$currentPage/$pageSize")
        return response.body()
    }

    /** Subscribe to real-time job run state changes for a specific job run */
    fun subscribeJobRunStateChangeRequest(jobRunId: JobRunId): Flow<JobRunDescriptor> {
        // The payload is typed as the base GarrovioWebsocketRequestPayload so the shared log
        // message and subscribe task can accept it.
        val payload: GarrovioWebsocketRequestPayload = SubscribeJobRunStateChangeRequestPayload(jobRunId)
        GarrovioWebsocketClient.logger.debug(GarrovioWebsocketClientSubscribeInitMessage(payload))
        val request = GarrovioWebsocketRequest(WebsocketClientMessages.WS_SUBSCRIBE, payload)

        // The subscription is sent as soon as this method runs, even if the returned flow is never
        // collected.
        garrovioWebsocketClient.coroutineScope.launch(
            block = GarrovioWebsocketClientSubscribeTask(garrovioWebsocketClient, payload, request)
        )

        // Shared results narrowed to the responses belonging to this request
        val responses = GarrovioWebsocketClientSubscribeFilterFlow(
            garrovioWebsocketClient.shareResultFlow
                .onSubscription(GarrovioWebsocketClientSubscribeStartLog(request)),
            request
        )

        // Payload conversion runs through mapWithTryCatch with the websocket logger. onCompletion
        // then passes the original request to the completion handler when collection ends.
        return SubscribeJobRunStateChangeMapFlow(
            responses
                .mapWithTryCatch(
                    GarrovioWebsocketClient.logger,
                    action = RuntimeJobRunsClientSubscribeJobRunStateChangeRequestPayloadCast()
                )
                .onCompletion(
                    RuntimeJobRunsClientSubscribeJobRunStateChangeRequestCompletion(
                        garrovioWebsocketClient,
                        request
                    )
                )
        )
    }

    /** Subscribe to real-time life cycle changes for a specific flow job */
    fun subscribeFlowJobRunLifeRequest(flowJobId: FlowJobId): Flow<JobRunDescriptor> {
        // Mirrors subscribeJobRunStateChangeRequest, except the payload is keyed by flow job id
        // rather than job run id.
        val payload: GarrovioWebsocketRequestPayload = SubscribeFlowJobRunLifeRequestPayload(flowJobId)
        GarrovioWebsocketClient.logger.debug(GarrovioWebsocketClientSubscribeInitMessage(payload))
        val request = GarrovioWebsocketRequest(WebsocketClientMessages.WS_SUBSCRIBE, payload)

        // As above, this launch happens eagerly at call time, independent of collection.
        garrovioWebsocketClient.coroutineScope.launch(
            block = GarrovioWebsocketClientSubscribeTask(garrovioWebsocketClient, payload, request)
        )

        // Shared results narrowed to the responses belonging to this request
        val responses = GarrovioWebsocketClientSubscribeFilterFlow(
            garrovioWebsocketClient.shareResultFlow
                .onSubscription(GarrovioWebsocketClientSubscribeStartLog(request)),
            request
        )

        // Uses its own payload cast and completion handler, which receives this method's request
        // object when collection of the result ends.
        return SubscribeFlowJobRunLifeMapFlow(
            responses
                .mapWithTryCatch(
                    GarrovioWebsocketClient.logger,
                    action = RuntimeJobRunsClientSubscribeFlowJobRunLifeRequestPayloadCast()
                )
                .onCompletion(
                    RuntimeJobRunsClientSubscribeFlowJobRunLifeRequestCompletion(
                        garrovioWebsocketClient,
                        request
                    )
                )
        )
    }
}
