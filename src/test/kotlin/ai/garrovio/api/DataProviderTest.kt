/*
 * One test drives a whole flow through the DataProvider interface alone, with ClientsDataProvider
 * joining every client and the websocket behind it. The steps follow in order, each using the ids
 * the previous step produced. A CSV file becomes a data image, and its schema gives a source node.
 * That node seeds a new flow. The flow's memory is then updated, the node's data is awaited, a
 * table block is added to the report, and external calls are run over the node's two rows.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.DataImagesClient
import ai.garrovio.api.clients.DesignRunsClient
import ai.garrovio.api.clients.DriveItemsClient
import ai.garrovio.api.clients.EnrichmentKeysClient
import ai.garrovio.api.clients.ReportsClient
import ai.garrovio.api.clients.RuntimeJobRunsClient
import ai.garrovio.api.clients.connectors.ConnectorsClient
import ai.garrovio.api.clients.connectors.ConnectorsMetaClient
import ai.garrovio.api.clients.dataprovider.ClientsDataProvider
import ai.garrovio.api.clients.dataprovider.DataProvider
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.types.webscoket.DesignRunExternalCallPayload
import ai.garrovio.core.graph.introspection.field.SelectedField
import ai.garrovio.core.table.StringTableColumn
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.api.external.UpdateMode
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DataProviderTest : StandInTest() {
    @Test
    fun `a flow is driven through the data provider alone`() = runBlocking {
        // ClientsDataProvider takes each client and then the websocket, in the order of its
        // constructor.
        val provider: DataProvider = ClientsDataProvider(
            FlowsClient(http, websocket), DesignRunsClient(http), ConnectorsClient(http), ConnectorsMetaClient(http),
            DataImagesClient(http, websocket), DriveItemsClient(http), RuntimeJobRunsClient(http, websocket),
            ReportsClient(http), EnrichmentKeysClient(http), websocket,
        )
        val file = Files.createTempFile("people", ".csv").apply { writeText("name,age\nAda,36\nAlan,41\n") }
        val image = provider.createDataImage(file.toString())
        // Every field of the image schema is selected, so the node exposes both name and age.
        val source = SourceNode(ElementFactory.generateNodeId(), "people", 0, 0, image.schema.fields.map(::SelectedField), image)
        val flowId = provider.createFlowFromNodes("People", listOf(source)).flowId
        assertEquals(listOf(source), provider.queryFlowGraph(flowId).graph.nodes)

        // No node changes and one memory change, sent with graph epoch 0. The new value is then
        // read both from the update result and from a fresh query of the graph.
        val update = provider.updateFlow(flowId, emptyList(), listOf(MemoryChangeSet("owner", "ada")), graphEpoch = 0)
        assertEquals(mapOf("owner" to "ada"), update.nonNullGraphMemory.values)
        assertEquals(mapOf("owner" to "ada"), provider.queryFlowGraph(flowId).memory.values)

        // Node-change events can arrive without data, so the test waits, for up to 30 seconds, for
        // the first event that carries it.
        val node = withTimeout(30_000) { provider.nodeChangedFlow(flowId, source.nodeId).first { it.data != null } }
        // The first column is name, and it decodes as a string column holding the two rows in file
        // order.
        assertEquals(listOf("Ada", "Alan"), (node.data!!.columns.first() as StringTableColumn).data)

        // With a null position the block goes at the end. The report returned equals the one
        // getOrCreateReport finds, so adding the block also created that report.
        val report = provider.addTableBlockToReport(flowId, position = null, nodeId = source.nodeId)
        assertEquals(report, provider.getOrCreateReport(flowId))
        assertEquals(listOf("table" to source.nodeId), report.blocks.map { it.type to it.nodeId })

        val calls = DesignRunExternalCallPayload(flowId, source.nodeId, UpdateMode.ALL_ROWS)
        // Two rows in the node, so calls over ALL_ROWS finish at 2 done of 2 and report completed.
        val progress = withTimeout(30_000) { provider.runExternalCallsOnServer(calls).first() }.state
        assertEquals(Triple(2, 2, true), Triple(progress.done, progress.total, progress.isCompleted))
    }
}
