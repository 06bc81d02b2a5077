/*
 * Wraps the flow-job HTTP endpoints on an injected Ktor client, with one suspend method per
 * endpoint: ids go into the URL path, and options go into query parameters or a request body.
 * Single-job lookups, deletion, schedule changes and key changes run under NonCancellable, so a
 * request that has started still finishes if the caller's coroutine is cancelled; listing and
 * creation do not. The methods share no state beyond the client.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.api.types.flow.FlowJobCreateEvent
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class FlowJobsClient(
    private val client: HttpClient
) {
    suspend fun flowJobByFlowJobId(
        flowJobId: String
    ): FlowJobDescriptor = withContext(NonCancellable) {
        client.get("/api/v1/flow-job/$flowJobId") .body()
    }

    suspend fun deleteFlowJob(
        flowJobId: String
    ) = withContext(NonCancellable) {
        // Reading the body as Unit makes the call suspend until the reply arrives, without
        // decoding any content.
        client.delete("/api/v1/flow-job/$flowJobId").body<Unit>()
    }

    suspend fun flowJobByFlowId(
        flowId: String
    ): FlowJobDescriptor = withContext(NonCancellable) {
        client.get("/api/v1/flow-job/flow/$flowId").body()
    }

    suspend fun allFlowJobs(
        sortBy: String? = null,
        sortType: String? = null
    ): List<FlowJobDescriptor> {
        // Each sort option is added only when it is non-null, so sortBy = "name" alone yields just
        // ?sortBy=name.
        return client.get("/api/v1/flow-job/all") {
            sortBy?.let {
                parameter("sortBy", it)
            }
            sortType?.let {
                parameter("sortType", it)
            }
        }.body()
    }

    suspend fun setSchedule(
        flowJobId: String,
        cronString: String?
    ) {
        // A null cronString sends the PUT without a cronString parameter; the reply is not read,
        // and the method returns Unit.
        withContext(NonCancellable) {
            client.put("/api/v1/flow-job/update-schedule/$flowJobId") {
                cronString?.let { parameter("cronString", it) }
            }
        }
    }

    suspend fun generateApiKey(
        flowJobId: String
    ) {
        withContext(NonCancellable) {
            // The empty block sends the PUT with no parameters or body, and any reply is
            // discarded.
            client.put("/api/v1/flow-job/generate-api-key/$flowJobId") {}
        }
    }
    
    suspend fun resetApiKey(
        flowJobId: String
    ) {
        withContext(NonCancellable) {
            client.delete("/api/v1/flow-job/reset-api-key/$flowJobId") {}
        }
    }

    suspend fun create(
        flowId: FlowId,
        name: String,
        jobScheduleCron: String? = null,
        permissions: Permissions? = null
    ): FlowJobId {
        // This POST can be abandoned when the caller is cancelled; the reply is decoded into the
        // new job's FlowJobId.
        return client.post("/api/v1/flow-job/create") {
            setBody(
                FlowJobCreateEvent(
                    flowId = flowId,
                    name = name,
                    jobSchedule = jobScheduleCron,
                    permissions = permissions
                )
            )
        }.body()
    }
}
