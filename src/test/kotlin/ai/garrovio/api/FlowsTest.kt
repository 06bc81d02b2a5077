/*
 * Tests FlowsClient and DesignRunsClient end to end. It covers flow creation, naming, listing,
 * graph and memory updates, permissions, copies, versions, export and import, creation from
 * parameters, node table views and design-run node changes. FlowFixtures builds a source node
 * backed by a temporary CSV of two people, and FlowLiveUpdatesTest imports it too. The nodes
 * helper reads a flow's current graph through the design client, so most checks compare the nodes
 * the server holds with the nodes that were sent.
 */
package ai.garrovio.api

import ai.garrovio.api.FlowFixtures.peopleImage
import ai.garrovio.api.FlowFixtures.peopleSource
import ai.garrovio.api.clients.DesignRunsClient
import ai.garrovio.api.clients.RuntimeJobRunsClient
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.types.CreateFlowParams
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileLink
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.SelectedField
import ai.garrovio.core.table.FieldInfo
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.enrichment.domain.provider.EnrichmentProviderDescriptor
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryParameterDescriptor
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentQueryParameter
import ai.garrovio.enrichment.domain.provider.ui.IntSetting
import ai.garrovio.enrichment.domain.provider.ui.PreviewSettings
import ai.garrovio.enrichment.domain.provider.ui.RateLimitConfig
import ai.garrovio.enrichment.domain.provider.ui.UiEnrichmentOutputProperty
import ai.garrovio.enrichment.domain.provider.ui.UiEnrichmentProviderQuery
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.graph.DesignRunChangeNodePayload
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Each call builds a new temporary file that is deleted when the JVM exits, so no two calls share
 * a file.
 */
internal object FlowFixtures {
    /** A data image of a new CSV file of people. */
    fun peopleImage(): FileDataImage {
        // The CSV header matches the two schema fields, f1 name and f2 age.
        val file = File.createTempFile("people", ".csv").apply { deleteOnExit(); writeText("name,age\nAda,36\nAlan,41\n") }
        return FileDataImage(DataImageId(1), "people.csv", FileSchema(listOf(FieldInfo("f1", "name"), FieldInfo("f2", "age"))), FileLink(file.path))
    }

    /**
     * Only the name field is selected, and the dbt export below is expected to select just that
     * column.
     */
    fun peopleSource() = SourceNode(NodeId("source"), "people", 0, 0, listOf(SelectedField(FieldInfo("f1", "name"))), peopleImage())
}

class FlowsTest : StandInTest() {
    private val flows by lazy { FlowsClient(http, websocket) }
    private val design by lazy { DesignRunsClient(http) }
    private val search = APISearchNode(NodeId("search"), EnrichmentQueryCategory.PEOPLE, 0, 0)

    /**
     * Nodes of the flow's current graph, as the design-run client reports it.
     */
    private suspend fun nodes(flowId: FlowId) = design.flowGraph(flowId).graph.nodes

    @Test
    fun `flows are created, listed, changed and deleted`() = runBlocking {
        val first = flows.createFlow("Zeta").flowId
        // Reusing the name with generateNewNameIfExist is expected to produce "Zeta (2)".
        val second = flows.createFlow("Zeta", generateNewNameIfExist = true).flowId
        assertEquals("Alpha", flows.renameFlow(first.id, "Alpha"))
        flows.updateFlowSettings(second, ExactFlowSettings(description = "people"))
        val byName = flows.allFlows("name", "desc").filter { it.id == first || it.id == second }
        // Name descending puts "Zeta (2)" before "Alpha"; only the second flow has a description.
        assertEquals(listOf("Zeta (2)" to "people", "Alpha" to null), byName.map { it.name to it.description })
        // The settings change on the second flow came after the rename of the first, so the second
        // is expected to be the most recent.
        assertEquals(second, flows.recentFlows().first().id)

        // The last argument is the epoch the change is based on: 0 for the first update, then 1
        // for the next.
        val added = flows.updateFlow(first, listOf(TransactionChangeSet(listOf(search))), listOf(MemoryChangeSet("k", "v")), 0)
        assertEquals(listOf(search), added.nonNullGraphDeclaration.nodes)
        assertEquals(mapOf("k" to "v"), added.nonNullGraphMemory.values)
        val removed = flows.updateFlow(first, listOf(TransactionChangeSet(removedNodeIds = listOf(search.nodeId))), emptyList(), 1)
        assertEquals(emptyList(), removed.nonNullGraphDeclaration.nodes)
        // No memory changes were sent with this update, and the response carries no memory.
        assertNull(removed.graphMemory)

        val permissions = flows.setPermissions(first.id, PermissionsDelta(added = listOf(Role("ada", "VIEWER"))))
        assertEquals(listOf(Role("ada", "VIEWER")), permissions.roles)
        assertEquals(permissions, flows.getPermissions(first.id))

        val copy = flows.copyFlow(first.id)
        // The copy keeps the memory set by the first update.
        assertEquals(mapOf("k" to "v"), design.flowGraph(copy).memory.values)
        // deleteFlow answers the id it deleted.
        assertEquals(copy, flows.deleteFlow(copy.id))
        assertTrue(flows.allFlows(null, null).none { it.id == copy })

        // A flow created with startJobRun is expected to leave the listing once its run ends. The
        // loop polls every 100 ms for at most 30 seconds, and the run must then read as completed.
        val once = flows.createFlow("Once", startJobRun = true)
        val run = once.jobRunDescriptor!!
        assertEquals(once.flowId, run.flowId)
        withTimeout(30_000) { while (flows.allFlows(null, null).any { it.id == once.flowId }) delay(100) }
        assertEquals(JobRunState.COMPLETED, RuntimeJobRunsClient(http, websocket).getJobRunById(run.id.id)!!.state)
    }

    @Test
    fun `a version is made per change and can be made active or copied`() = runBlocking {
        val flowId = flows.createFlow("Versions").flowId
        flows.updateFlow(flowId, listOf(TransactionChangeSet(listOf(search))), emptyList(), 0)
        // Descriptors come newest first; the update made a second version, and it is the active
        // one.
        val (latest, initial) = flows.flowVersionDescriptors(flowId.id)
        assertEquals(true to false, latest.isActive to initial.isActive)
        // Activating the initial version makes its empty graph current again. The latest version
        // still holds the search node and can seed a new flow.
        assertEquals(initial.flowVersionId, flows.makeVersionActive(initial.flowVersionId.toString()))
        assertEquals(emptyList(), nodes(flowId))
        assertEquals(listOf(search), design.flowVersionGraph(flowId, latest.flowVersionId).graph.nodes)
        assertEquals(listOf(search), nodes(flows.createFlowFromVersion(latest.flowVersionId.toString())!!))
    }

    @Test
    fun `flows are exported and imported`() = runBlocking {
        val source = peopleSource()
        val flowId = flows.createFlow("Sales Report", listOf(source)).flowId
        val text = flows.exportFlow(flowId.id)!!
        // A flow imported from the exported text has the same nodes as the original.
        assertEquals(listOf(source), nodes(flows.importFlow("Imported", text)!!.flowId!!))
        val file = File.createTempFile("flow", ".json").apply { deleteOnExit(); writeText(text) }
        assertEquals(listOf(source), nodes(flows.importFlowFromPath("From file", file.path)!!.flowId!!))
        // Text that cannot be read as a flow gives a non-null result carrying an error.
        assertNotNull(flows.importFlow("Broken", "not a flow")!!.error)
        // The dbt SQL selects the chosen name column from the people.csv source.
        assertTrue("select name from {{ source('garrovio', 'people.csv') }}" in flows.exportFlowAsDbt(flowId.id)!!)
        // The git export answers the model path, taken from the flow name in snake case: "Sales
        // Report" becomes sales_report.sql.
        assertEquals("models/sales_report.sql", flows.exportFlowAsDbtToGit(flowId.id))
    }

    @Test
    fun `flows are made from parameters`() = runBlocking {
        // Creates a flow from the params and returns its nodes; a null answer from
        // createFlowWithParams throws here.
        suspend fun node(params: CreateFlowParams?) = nodes(flows.createFlowWithParams("Made", params)!!.flowId)

        // Null params give a flow with an empty graph.
        assertEquals(emptyList(), node(null))
        val image = peopleImage()
        assertEquals(
            listOf(image.schema.fields to image),
            node(CreateFlowParams.createDataImageFlowParams(image)).map { it as SourceNode }.map { it.selectedFields.map { f -> f.field } to it.dataImage },
        )
        val simple = node(CreateFlowParams.createSimpleSearchFlowParams(EnrichmentQueryCategory.OTHER_SEARCHES)).single() as APISearchNode
        // OTHER_SEARCHES is expected to be replaced by DEFAULT.
        assertEquals(EnrichmentQueryCategory.DEFAULT, simple.queryCategory)

        val provider = EnrichmentProviderId("hunter")
        val query = UiEnrichmentProviderQuery(
            "find-email", provider, EnrichmentQueryCategory.PEOPLE, RateLimitConfig(IntSetting(50)), PreviewSettings(10),
            listOf(EnrichmentQueryParameter("domain", true)), listOf(UiEnrichmentOutputProperty("email")),
        )
        val key = EnrichmentApiKeyMeta(EnrichmentApiKeyId("7"), "Team key", provider)
        val full = node(CreateFlowParams.createFullSearchFlowParams(query, arrayOf("work"), key)).single() as APISearchNode
        // The server is expected to place the node at 0, 264. It takes the rate limit 50 and
        // preview 10 from the query, adds "work" to the output property, and reduces the key to
        // its id and name.
        val expected = APISearchNode(
            full.nodeId, EnrichmentQueryCategory.PEOPLE, 0, 264, EnrichmentProviderDescriptor(provider), "find-email", 50, 10,
            listOf(EnrichmentProviderQueryParameterDescriptor("domain", true)), listOf(UiEnrichmentOutputProperty("email", setOf("work"))),
            EnrichmentApiKeyDescriptor(key.id, key.name),
        )
        assertEquals(expected, full)
    }

    @Test
    fun `node table views are kept per node`() = runBlocking {
        val flowId = flows.createFlow("Views", listOf(search)).flowId
        flows.updateNodeTableViews(flowId, search.nodeId, ViewsToApply(listOf("sort age desc")))
        assertEquals(NodeTableView(flowId, search.nodeId, ViewsToApply(listOf("sort age desc"))), flows.getNodeTableViews(flowId, search.nodeId))
    }

    @Test
    fun `reads that fail answer null`() = runBlocking {
        val flowId = flows.createFlow("Nulls", listOf(search)).flowId
        assertNull(flows.getPermissions("missing"))
        // Views never set for this node read as null.
        assertNull(flows.getNodeTableViews(flowId, search.nodeId))
        // Empty CreateFlowParams answer null rather than an empty flow.
        assertNull(flows.createFlowWithParams("Empty", CreateFlowParams()))
    }

    @Test
    fun `design runs change nodes on the server`() = runBlocking {
        val source = peopleSource()
        val flowId = flows.createFlow("Design", listOf(source)).flowId
        val changed = source.copy(nodeName = "adults")
        // A null error means the change was accepted, and the graph then holds the renamed node at
        // epoch 1.
        assertNull(design.updateNodeOnServer(DesignRunChangeNodePayload(flowId, changed)).error)
        val graph = design.flowGraph(flowId)
        assertEquals(listOf(changed) to 1, graph.graph.nodes to graph.epoch)
        // These last two calls are checked only for completing without an exception.
        design.exportLocalDestinationNode(flowId, source.nodeId)
        design.closeJobRunContainer(flowId)
    }
}
