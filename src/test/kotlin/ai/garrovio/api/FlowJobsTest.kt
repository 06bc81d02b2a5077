/*
 * Runs the flow job lifecycle through FlowJobsClient. Jobs are created for two flows, found by
 * flow and by job id, and listed. One job then has its schedule cleared, gets and loses an API
 * key, and is deleted. Each step is checked by reading the job back, so the order of calls
 * matters.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.FlowJobsClient
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.types.identifiers.FlowId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FlowJobsTest : StandInTest() {
    @Test
    fun `flow jobs are created, scheduled, keyed and deleted`() = runBlocking {
        val jobs = FlowJobsClient(http)
        val flowId = createFlow("Sales")
        val id = jobs.create(flowId, "Nightly", "0 0 * * *")
        // Created without a schedule argument.
        val other = jobs.create(createFlow("Costs"), "Hourly")
        assertEquals("0 0 * * *", jobs.flowJobByFlowId(flowId.id).jobSchedule)
        // The flow listing is expected to point back to the job made for that flow.
        assertEquals(id, FlowsClient(http, websocket).allFlows(null, null).single { it.id == flowId }.flowJobId)
        // Sorting by name in descending order puts Nightly before Hourly.
        assertEquals(listOf(id, other), jobs.allFlowJobs("name", "desc").map { it.id })

        jobs.setSchedule(id.id, null)
        jobs.generateApiKey(id.id)
        val job = jobs.flowJobByFlowJobId(id.id)
        assertEquals("Sales", job.flowName)
        assertNull(job.jobSchedule)
        assertNotNull(job.apiKey)
        jobs.resetApiKey(id.id)
        assertNull(jobs.flowJobByFlowJobId(id.id).apiKey)

        jobs.deleteFlowJob(id.id)
        // A deleted job can still be read by id, flagged as deleted, but it drops out of the
        // listing.
        assertTrue(jobs.flowJobByFlowJobId(id.id).isDeleted)
        assertEquals(listOf(other), jobs.allFlowJobs().map { it.id })
    }
}
