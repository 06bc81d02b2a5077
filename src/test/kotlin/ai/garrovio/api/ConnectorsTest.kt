/*
 * Tests cover three clients: ConnectorsClient for stored connectors, ConnectorsMetaClient for
 * metadata derived from those connectors, and ExternalEltConnectorsClient for ELT connectors that
 * are set up outside and then activated. The shared pg connector carries its database names and
 * column types as plain string properties, and the metadata test expects these back in parsed
 * form. Counts are read before anything is created and compared as differences, so connectors that
 * other tests leave behind do not break the assertions. The ELT test needs a destination warehouse
 * set before setup and shows setup refused once the destination is unset.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.connectors.ConnectorsClient
import ai.garrovio.api.clients.connectors.ConnectorsMetaClient
import ai.garrovio.api.clients.connectors.ExternalEltConnectorsClient
import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.connectors.ConnectorDelegateType.ANY
import ai.garrovio.types.connectors.ConnectorDelegateType.DATABASE
import ai.garrovio.types.connectors.ConnectorDelegateType.ELT
import ai.garrovio.types.connectors.ConnectorDelegateType.WAREHOUSE
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ExternalELTConnectorMetaRequest
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.identifiers.ConnectorId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ConnectorsTest : StandInTest() {
    private val connectors by lazy { ConnectorsClient(http) }
    private val meta by lazy { ConnectorsMetaClient(http) }
    private val elt by lazy { ExternalEltConnectorsClient(http) }

    /**
     * "database" packs two names into one comma-separated string, and "columns" packs name:type
     * pairs. The metadata test expects them back as the list ["sales", "hr"] and as the map id to
     * INT, name to TEXT.
     */
    private val pg = ConnectorMeta(
        name = "pg",
        type = DATABASE,
        properties = mapOf("host" to "db", "port" to "5432", "database" to "sales, hr", "columns" to "id:INT,name:TEXT"),
    )

    @Test
    fun `connectors are created, found, tested, changed and deleted`() = runBlocking {
        // Two counts are read before creating: one of type DATABASE and one of all types.
        // Afterwards they must have grown by 1 and by 2, since one DATABASE and one WAREHOUSE
        // connector are added.
        val dbCount = connectors.connectorsCount(DATABASE)
        val all = connectors.connectorsCount()
        val db = connectors.createConnector(pg)
        val wh = connectors.createConnector(ConnectorMeta(name = "wh", type = WAREHOUSE))
        assertEquals(db, connectors.connectorById(db.id!!))
        // warehousesByUser lists the WAREHOUSE connector and leaves out the DATABASE one.
        assertTrue(db in connectors.connectors() && wh in connectors.warehousesByUser() && db !in connectors.warehousesByUser())
        assertEquals(listOf(dbCount + 1, all + 2), listOf(connectors.connectorsCount(DATABASE), connectors.connectorsCount(ANY)))
        assertEquals("pg", connectors.connectorDescriptorById(db.id!!).name)
        assertTrue(connectors.connectorDescriptors(WAREHOUSE).all { it.type == WAREHOUSE })
        // With only a host, ping succeeds but the full test fails. The complete pg properties pass
        // the test, and a warehouse with no properties fails even the ping.
        assertTrue(connectors.pingConnector(pg.copy(properties = mapOf("host" to "db"))).success)
        assertFalse(connectors.testConnector(pg.copy(properties = mapOf("host" to "db"))).success)
        assertTrue(connectors.testConnector(pg).success)
        assertFalse(connectors.pingConnector(wh).success)
        assertEquals("pg2", connectors.updateConnector(db.copy(name = "pg2")).name)
        val reader = Role("ann", "READ")
        // setPermissions answers with the roles as they stand after the delta is applied, and
        // getPermissions reads the same roles back.
        assertEquals(listOf(reader), connectors.setPermissions(db.id!!, PermissionsDelta(added = listOf(reader))).roles)
        assertEquals(listOf(reader), connectors.getPermissions(db.id!!)?.roles)
        connectors.deleteConnector(db.id!!)
        // Once the connector is deleted, lookup by id throws, while reading its permissions gives
        // null.
        assertFailsWith<Exception> { connectors.connectorById(db.id!!) }
        assertNull(connectors.getPermissions(db.id!!))
    }

    @Test
    fun `metadata is made from the stored connectors`() = runBlocking {
        val db = connectors.createConnector(pg)
        val id = db.id!!
        val wh = connectors.createConnector(ConnectorMeta(name = "wh", type = WAREHOUSE))
        val requests = listOf(ConnectorMetaRequest(id), ConnectorMetaRequest(id, "hr"))
        // A request with no database gives every database of the connector, here "sales" and "hr".
        // Naming "hr" narrows the answer to that database.
        assertEquals(listOf(listOf("sales", "hr"), listOf("hr")), meta.dbMetaOnDemand(requests).map { it.databases })
        val types = ColumnTypesMeta(mapOf("id" to "INT", "name" to "TEXT"))
        // Both requests, with and without a database, map to the same column types, which are read
        // from the connector's "columns" property.
        assertEquals(requests.associateWith { types }, meta.columnTypesOnDemand(requests, SampleSettings()))
        val warehouses = meta.warehouseMetaPreviews().map { it.connectorId }
        assertTrue(wh.id in warehouses && id !in warehouses)
        // The previews keep the old name "pg" after the rename until refreshMeta is called.
        connectors.updateConnector(db.copy(name = "renamed"))
        assertEquals("pg", meta.connectorMetaPreviews().single { it.connectorId == id }.name)
        meta.refreshMeta()
        assertEquals("renamed", meta.connectorMetaPreviews().single { it.connectorId == id }.name)
    }

    @Test
    fun `ELT connectors are set up, activated and synced`() = runBlocking {
        val request = ExternalELTConnectorMetaRequest("crm", "salesforce")
        val destination = connectors.createConnector(ConnectorMeta(name = "dest", type = WAREHOUSE)).id!!
        // A destination must be set before setupExternalConnector; after unsetDestination the same
        // request gives null.
        elt.setDestination(destination)
        val external = elt.setupExternalConnector(request)!!.externalConnectorId
        val active = elt.activateConnector(external)
        assertEquals(listOf(ELT, destination.id), listOf(active.type, active.properties["destination"]))
        // Activating the same external connector a second time returns the same connector.
        assertEquals(active, elt.activateConnector(external))
        elt.modifyFetchSettings(external, ELTConnectorSettings(syncFrequencyMinutes = 60))
        elt.startSync(external)
        // startSync clears paused and keeps the frequency of 60 minutes set just before it.
        assertEquals(ELTConnectorSettings(60, paused = false), elt.fetchSettings(external))
        elt.refreshConnectors()
        // refreshConnectors writes the sync settings into the stored connector's properties as
        // strings, so paused reads as "false".
        assertEquals("false", connectors.connectorById(active.id!!).properties["paused"])
        elt.pauseSync(external)
        assertTrue(elt.fetchSettings(external).paused)
        elt.unsetDestination(destination)
        assertNull(elt.setupExternalConnector(request))
    }

    @Test
    fun `permissions that cannot be read are null`() = runBlocking {
        // An id that matches no connector gives null instead of an exception.
        assertNull(connectors.getPermissions(ConnectorId("no/such")))
    }
}
