/*
 * Covers RuntimeJobRunsClient. A run of a one-source flow over a three-row CSV is started, polled
 * until it completes, and then read for destinations, logs, SQL logs, row count, a table block and
 * a table page. A second run is stopped, listed and deleted. Another test expects null answers for
 * missing data, and the last follows state changes over websocket subscriptions, both by run and
 * by flow job.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.RuntimeJobRunsClient
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.types.GetTableBlockDTO
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileLink
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.table.FieldInfo
import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.graph.run.api.JobRunState.COMPLETED
import ai.garrovio.types.graph.run.api.JobRunState.CREATED
import ai.garrovio.types.graph.run.api.JobRunState.RUNNING
import ai.garrovio.types.graph.run.api.JobRunState.STOPPED
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.NodeId
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class JobRunsTest : StandInTest() {
    private val runs by lazy { RuntimeJobRunsClient(http, websocket) }

    @Test
    fun `a run reads its flow's data, keeps logs and tables, and is stopped and deleted`() = runBlocking {
        val csv = createTempFile(suffix = ".csv").apply { writeText("name,age\nAda,36\nAlan,41\nGrace,85\n") }
        // The schema is empty, yet the run is expected to read both CSV columns, as the SQL log
        // below shows.
        val image = FileDataImage(DataImageId(1), "people", FileSchema(emptyList()), FileLink(csv.toString()))
        val node = SourceNode(NodeId("people"), "People", 0, 0, emptyList(), image)
        val flowId = createFlow("People", node)
        val run = runs.startJobRun(flowId)
        // A run records the flow version that is active when it starts.
        assertEquals(FlowsClient(http, websocket).flowVersionDescriptors(flowId.id).single { it.isActive }.flowVersionId, run.flowVersion)
        val done = withTimeout(30_000) {
            // Polls every 100 ms; the run is expected to exist, so the non-null assertion only
            // guards the read.
            while (runs.getJobRunById(run.id.id)!!.state != COMPLETED) delay(100)
            runs.getJobRunById(run.id.id)!!
        }
        // The CSV has three data rows, so the destination reports 3.
        assertEquals(listOf(DestinationNodeResult(node.nodeId, 3)), done.destinations.toList())
        assertEquals(done, runs.lastJobRun(flowId.id))
        assertEquals("Job run ${run.id} completed", runs.getLogs(run.id).last())
        assertEquals(listOf("SELECT name, age FROM \"people\""), runs.getSqlLogs(run.id))
        assertEquals(3, runs.getDataDestinationInfo(flowId, node.nodeId).rowsCount)
        // With the arguments 2 and 1, the block is expected to hold the first two rows of the
        // first column only.
        val block = runs.getJobRunRuntimeTableBlock(GetTableBlockDTO(run.id, node.nodeId, 2, 1))
        assertEquals(listOf(StringTableColumn(FieldInfo("name", "name"), listOf("Ada", "Alan"))), block.columns)
        // Page 1 with a page size of 2 over three rows leaves only the third row, Grace.
        assertEquals(listOf(listOf("Grace", "85")), runs.getJobRunRuntimeTablePage(run.id.id, "people", 1, 2)!!.rows)

        val second = runs.startJobRun(flowId)
        // The run is stopped straight after starting, and stopJobRun answers its id.
        assertEquals(second.id, runs.stopJobRun(second.id))
        assertEquals(STOPPED, runs.getJobRunById(second.id.id)!!.state)
        val both = listOf(run.id, second.id)
        // Both runs belong to the same flow job and are listed oldest first.
        assertEquals(both, runs.getJobRunsByFlowJob(run.flowJobId.id).map { it.id })
        // Sorting by createdAt descending reverses that order; runs from other tests are filtered
        // out.
        assertEquals(both.reversed(), runs.allJobRuns("createdAt", "desc").map { it.id }.filter { it in both })
        assertEquals(second.id, runs.deleteJobRun(second.id))
        assertNull(runs.getJobRunById(second.id.id))
    }

    @Test
    fun `a flow with no run, an unknown run and a node without data read as null`() = runBlocking {
        // A flow that has never run has no last run.
        assertNull(runs.lastJobRun(createFlow("Idle").id))
        assertNull(runs.getJobRunById("404"))
        assertNull(runs.getJobRunRuntimeTablePage("404", "people", 0, 10))
    }

    @Test
    fun `each state change of a run reaches the subscribers of the run and of its flow job`() = runBlocking {
        val flowId = createFlow("Live")
        withTimeout(30_000) {
            val first = runs.startJobRun(flowId)
            // Waiting for the first run to complete keeps its updates from mixing with those of
            // the second run.
            runs.subscribeJobRunStateChangeRequest(first.id).first { it.state == COMPLETED }
            // produceIn turns the updates into a channel owned by this scope so they can be pulled
            // one at a time; it is cancelled at the end because the scope would otherwise wait for
            // it.
            val updates = runs.subscribeFlowJobRunLifeRequest(first.flowJobId).produceIn(this)
            // Discards updates until one for the first run arrives, so the subscription is known
            // to be live before the second run starts.
            while (updates.receive().id != first.id) continue
            val second = runs.startJobRun(flowId)
            // The list is seeded with CREATED and then receives each state of the second run;
            // distinct collapses repeats, so only the order of states is checked.
            val states = mutableListOf(CREATED)
            while (states.last() != COMPLETED) updates.receive().takeIf { it.id == second.id }?.let { states += it.state }
            assertEquals(listOf(CREATED, RUNNING, COMPLETED), states.distinct())
            updates.cancel()
        }
    }
}
