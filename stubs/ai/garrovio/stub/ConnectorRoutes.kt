/*
 * Stand-in of the Garrovio back end: the routes of connectors, their metadata and the external ELT connectors. The
 * enrichment API keys are in EnrichmentRoutes.kt.
 */
package ai.garrovio.stub

import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.connectors.ColumnDBMetaRequest
import ai.garrovio.types.connectors.ConnectorDelegateType
import ai.garrovio.types.connectors.ConnectorDescriptor
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.PingResult
import ai.garrovio.types.connectors.TestConnectionMeta
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.ExternalELTConnectorMetaRequest
import ai.garrovio.types.identifiers.ConnectorId
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.Collections

/** A connector as the stand-in keeps it. */
private class StoredConnector(var meta: ConnectorMeta, var permissions: UiPermissions) {
    fun toMeta() = meta.copy(permissions = permissions.toPermissions())

    fun toPreview() = ConnectorMetaPreview(meta.id!!, meta.name, meta.type)
}

/** An external ELT connector set up through the stand-in, with its settings and, once activated, its connector. */
private class ExternalConnector(val request: ExternalELTConnectorMetaRequest, val destination: ConnectorId) {
    var settings = ELTConnectorSettings()
    var connectorId: ConnectorId? = null
}

/** The properties a connector of each type needs; the first one is the address it is reached at. */
private val requiredProperties = mapOf(
    ConnectorDelegateType.DATABASE to listOf("host", "port", "database"),
    ConnectorDelegateType.WAREHOUSE to listOf("account", "warehouse"),
    ConnectorDelegateType.ELT to listOf("externalConnectorId"),
)

private fun ConnectorMeta.missingProperties() = requiredProperties[type].orEmpty().filter { properties[it].isNullOrBlank() }

/** `a,b` → the list of its trimmed, non-blank items. */
private fun String?.items() = orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }

fun Route.connectorRoutes(backend: StandInBackend) {
    val connectors: MutableMap<ConnectorId, StoredConnector> = Collections.synchronizedMap(LinkedHashMap())
    // The previews as last refreshed: made at creation, remade by a refresh of the metas.
    val previews: MutableMap<ConnectorId, ConnectorMetaPreview> = Collections.synchronizedMap(LinkedHashMap())
    val external: MutableMap<String, ExternalConnector> = Collections.synchronizedMap(LinkedHashMap())
    var destination: ConnectorId? = null

    fun all() = synchronized(connectors) { connectors.values.toList() }

    fun store(meta: ConnectorMeta): StoredConnector {
        val id = ConnectorId(backend.nextId().toString())
        val stored = StoredConnector(meta.copy(id = id, permissions = null), backend.newPermissions())
        connectors[id] = stored
        previews[id] = stored.toPreview()
        return stored
    }

    suspend fun ApplicationCall.connector(id: String?): StoredConnector? =
        connectors[ConnectorId(id.orEmpty())]
            ?: null.also { respondText("Connector $id not found", status = HttpStatusCode.NotFound) }

    suspend fun ApplicationCall.externalConnector(): ExternalConnector? {
        val id = request.queryParameters["externalConnectorId"]
        return external[id] ?: null.also { respondText("External connector $id not found", status = HttpStatusCode.NotFound) }
    }

    fun typeOf(call: ApplicationCall) = ConnectorDelegateType.valueOf(call.request.queryParameters["type"] ?: "ANY")

    fun ofType(type: ConnectorDelegateType) = all().filter { type == ConnectorDelegateType.ANY || it.meta.type == type }

    route("/api/v1/connectors") {
        get("/all") { call.respond(all().map { it.toMeta() }) }
        get("/all/warehouses-by-user") {
            val user = backend.signedInUserId ?: "anonymous"
            val owned = ofType(ConnectorDelegateType.WAREHOUSE).filter { it.permissions.owner?.principalId == user }
            call.respond(owned.map { it.toMeta() })
        }
        get("/descriptors") {
            call.respond(ofType(typeOf(call)).map { ConnectorDescriptor(it.meta.id!!, it.meta.name, it.meta.type) })
        }
        get("/descriptors/{id}") {
            val meta = call.connector(call.parameters["id"])?.meta ?: return@get
            call.respond(ConnectorDescriptor(meta.id!!, meta.name, meta.type))
        }
        get("/count") { call.respond(ofType(typeOf(call)).size) }
        get("/{id}") { call.connector(call.parameters["id"])?.let { call.respond(it.toMeta()) } }
        post("/create") { call.respond(store(call.receive<ConnectorMeta>()).toMeta()) }
        post("/test/ping") {
            val meta = call.receive<ConnectorMeta>()
            val address = requiredProperties[meta.type]?.first()
            val reached = address == null || !meta.properties[address].isNullOrBlank()
            call.respond(PingResult(reached, if (reached) "Reached ${meta.properties[address] ?: meta.name}" else "No $address"))
        }
        post("/test") {
            val missing = call.receive<ConnectorMeta>().missingProperties()
            val message = if (missing.isEmpty()) "Connected" else "Missing: ${missing.joinToString()}"
            call.respond(TestConnectionMeta(missing.isEmpty(), message))
        }
        post("/update") {
            val meta = call.receive<ConnectorMeta>()
            val stored = call.connector(meta.id?.id) ?: return@post
            stored.meta = meta.copy(permissions = null)
            call.respond(stored.toMeta())
        }
        delete("/{id}") {
            val id = call.parameters["id"]
            call.connector(id) ?: return@delete
            connectors.remove(ConnectorId(id!!))
            previews.remove(ConnectorId(id))
            call.respondText("Connector $id deleted")
        }
        get("/permissions/{id}") {
            connectors[ConnectorId(call.parameters["id"]!!)]?.let { call.respond(it.permissions) } ?: call.respondNull()
        }
        post("/permissions/{id}") {
            val stored = call.connector(call.parameters["id"]) ?: return@post
            stored.permissions = stored.permissions.apply(call.receive<PermissionsDelta>())
            call.respond(stored.permissions)
        }

        route("/elt") {
            post("/destination") {
                val stored = call.connector(call.request.queryParameters["connectorId"]) ?: return@post
                destination = stored.meta.id
                call.respond(HttpStatusCode.OK)
            }
            delete("/destination") {
                val id = call.request.queryParameters["connectorId"]
                if (destination?.id != id) {
                    call.respondText("Connector $id is not the ELT destination", status = HttpStatusCode.BadRequest)
                } else {
                    destination = null
                    call.respond(HttpStatusCode.OK)
                }
            }
            post("/setup") {
                val request = call.receive<ExternalELTConnectorMetaRequest>()
                val to = destination ?: return@post call.respondNull()
                val id = "ext-${backend.nextId()}"
                external[id] = ExternalConnector(request, to)
                call.respond(CreateExternalConnectorPayload(id, "/elt/${request.service}/setup/$id"))
            }
            get("/activate") {
                val ext = call.externalConnector() ?: return@get
                val id = call.request.queryParameters["externalConnectorId"]!!
                val stored = ext.connectorId?.let { connectors[it] } ?: store(
                    ConnectorMeta(
                        name = ext.request.name,
                        type = ConnectorDelegateType.ELT,
                        properties = mapOf(
                            "externalConnectorId" to id,
                            "service" to ext.request.service,
                            "destination" to ext.destination.id,
                        ),
                    ),
                ).also { ext.connectorId = it.meta.id }
                call.respond(stored.toMeta())
            }
            post("/refresh") {
                synchronized(external) { external.values.toList() }.forEach { ext ->
                    val stored = ext.connectorId?.let { connectors[it] } ?: return@forEach
                    val synced = mapOf("paused" to "${ext.settings.paused}", "syncFrequencyMinutes" to "${ext.settings.syncFrequencyMinutes}")
                    stored.meta = stored.meta.copy(properties = stored.meta.properties + synced)
                }
                call.respond(HttpStatusCode.OK)
            }
            get("/settings") { call.externalConnector()?.let { call.respond(it.settings) } }
            post("/settings") {
                val ext = call.externalConnector() ?: return@post
                ext.settings = call.receive<ELTConnectorSettings>()
                call.respond(HttpStatusCode.OK)
            }
            post("/start-sync") {
                val ext = call.externalConnector() ?: return@post
                ext.settings = ext.settings.copy(paused = false)
                call.respond(HttpStatusCode.OK)
            }
            post("/pause-sync") {
                val ext = call.externalConnector() ?: return@post
                ext.settings = ext.settings.copy(paused = true)
                call.respond(HttpStatusCode.OK)
            }
        }
    }

    route("/api/v1/connectors-meta") {
        // The databases of a connector are its `database` property (comma-separated), or the one asked for.
        post("/db") {
            val infos = call.receive<List<ConnectorMetaRequest>>().map { request ->
                val meta = call.connector(request.connectorId.id)?.meta ?: return@post
                val databases = meta.properties["database"].items()
                DatabaseMetaInfo(meta.id!!, databases.filter { request.database == null || it == request.database })
            }
            call.respond(infos)
        }
        // The column types of a connector are its `columns` property: `name:TYPE` items.
        post("/columns") {
            val request = call.receive<ColumnDBMetaRequest>()
            val types = request.requests.associateWith { metaRequest ->
                val meta = call.connector(metaRequest.connectorId.id)?.meta ?: return@post
                val columns = meta.properties["columns"].items()
                ColumnTypesMeta(columns.associate { it.substringBefore(":") to it.substringAfter(":") })
            }
            call.respond(types)
        }
        get("/preview/all") { call.respond(synchronized(previews) { previews.values.toList() }) }
        get("/warehouse/preview/all") {
            call.respond(synchronized(previews) { previews.values.filter { it.type == ConnectorDelegateType.WAREHOUSE } })
        }
        get("/refresh") {
            val fresh = all().associate { it.meta.id!! to it.toPreview() }
            synchronized(previews) {
                previews.clear()
                previews.putAll(fresh)
            }
            call.respond(HttpStatusCode.OK)
        }
    }

    enrichmentKeyRoutes(backend)
}
