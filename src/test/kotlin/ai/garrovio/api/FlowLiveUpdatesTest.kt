/*
 * Covers the live subscriptions of FlowsClient, built on the http client and the websocket: node
 * states, graph and memory changes, and one node's table data. Each test subscribes, waits for a
 * first emission, makes a change through updateFlow from inside the collector, and then waits up
 * to 30 seconds for the emission that change causes. Because the change is sent only after
 * something has arrived, the subscription is already open when the change reaches the server.
 */
package ai.garrovio.api

import ai.garrovio.api.FlowFixtures.peopleSource
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.types.webscoket.ResetTableDataCache
import ai.garrovio.core.table.FieldInfo
import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class FlowLiveUpdatesTest : StandInTest() {
    private val flows by lazy { FlowsClient(http, websocket) }
    private val search = APISearchNode(NodeId("search"), EnrichmentQueryCategory.PEOPLE, 0, 0)
    /**
     * Columns the people CSV of the source node is expected to decode to; the ages arrive as
     * strings.
     */
    private val people = listOf(
        StringTableColumn(FieldInfo("f1", "name"), listOf("Ada", "Alan")),
        StringTableColumn(FieldInfo("f2", "age"), listOf("36", "41")),
    )

    @Test
    fun `node states follow the changes of the flow`() = runBlocking {
        val source = peopleSource()
        val flowId = flows.createFlow("States", listOf(source, search)).flowId
        // Two states mean both nodes are present, so the search node is removed; collection ends
        // when only one state remains.
        val states = withTimeout(30_000) {
            flows.allNodesChangedFlow(flowId).onEach {
                if (it.states.size == 2) flows.updateFlow(flowId, listOf(TransactionChangeSet(removedNodeIds = listOf(search.nodeId))), emptyList(), 0)
            }.first { it.states.size == 1 }
        }
        assertEquals(listOf(NodeState(source.nodeId, "1")), states.states)
    }

    @Test
    fun `graph changes are sent to subscribers`() = runBlocking {
        val flowId = flows.createFlow("Graph").flowId
        val graphChanges = listOf(TransactionChangeSet(listOf(search)))
        val memoryChanges = listOf(MemoryChangeSet("k", "v"))
        val received = mutableListOf<GraphAndMemoryChangeSet>()
        withTimeout(30_000) {
            flows.flowGraphChangedFlow(flowId).onEach { change ->
                received += change
                // the state is answered to the request and to its resubscription when the socket opens; each change comes once
                if (received.map { it.epoch } == listOf(0, 0)) flows.updateFlow(flowId, graphChanges, memoryChanges, 0)
                // The second update is based on epoch 1, the epoch the flow reached after the
                // first update.
                if (received.map { it.epoch } == listOf(0, 0, 1)) flows.updateFlow(flowId, emptyList(), listOf(MemoryChangeSet("k", "w")), 1)
            }.first { it.epoch == 2 }
        }
        // Epochs 0 and 0 are the initial state answered twice, then 1 and 2 come from the two
        // updates, once each.
        assertEquals(listOf(0, 0, 1, 2), received.map { it.epoch })
        // The third message carries exactly the first update's graph and memory changes at epoch
        // 1.
        assertEquals(GraphAndMemoryChangeSet(graphChanges, memoryChanges, 1), received[2])
    }

    @Test
    fun `node data is decoded, reused and sent whole again after a reset`() = runBlocking {
        val source = peopleSource()
        val flowId = flows.createFlow("Data", listOf(source)).flowId
        val changed = withTimeout(30_000) {
            // Only messages carrying data are kept, and every one of them must decode to the same
            // columns.
            flows.nodeChangedFlow(flowId, source.nodeId).mapNotNull { it.data }.onEach {
                assertEquals(people, it.columns)
                // The first fetch has id "0". A memory change then leads to another fetch, and
                // collection ends on the first data with a different fetch id.
                if (it.fetchId == "0") flows.updateFlow(flowId, emptyList(), listOf(MemoryChangeSet("k", "${it.columns.size}")), 0)
            }.first { it.fetchId != "0" }
        }
        assertEquals(people, changed.columns)

        // A second client subscribes to the same node. It is expected to receive the table in
        // full, with non-empty columns, and the hub is expected to have recorded a
        // ResetTableDataCache for this flow and node.
        val other = FlowsClient(http, websocket)
        val whole = withTimeout(30_000) { other.nodeChangedFlow(flowId, source.nodeId).mapNotNull { it.data }.first { it.columns.isNotEmpty() } }
        assertEquals(people, whole.columns)
        assertTrue(ResetTableDataCache(flowId, source.nodeId) in backend.hub.messages)
    }
}
