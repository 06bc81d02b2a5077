/* Stand-in of the Garrovio back end: the routes of the enrichment API keys, kept per provider. */
package ai.garrovio.stub

import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyProvider
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.Collections

/** An enrichment API key as the stand-in keeps it, the secret [key] with it. Keys a user adds are not paid ones. */
private class StoredKey(
    val id: EnrichmentApiKeyId,
    val providerId: EnrichmentProviderId,
    var name: String,
    var key: String,
    var permissions: UiPermissions,
) {
    fun toMeta() = EnrichmentApiKeyMeta(id, name, providerId, isPaid = false, permissions = permissions.toPermissions())
}

fun Route.enrichmentKeyRoutes(backend: StandInBackend) {
    val keys: MutableMap<EnrichmentApiKeyId, StoredKey> = Collections.synchronizedMap(LinkedHashMap())

    fun all() = synchronized(keys) { keys.values.toList() }

    suspend fun ApplicationCall.key(id: EnrichmentApiKeyId): StoredKey? =
        keys[id] ?: null.also { respondText("Enrichment API key $id not found", status = HttpStatusCode.NotFound) }

    route("/api/v1/enrichment-api-keys") {
        get { call.respond(all().map { it.toMeta() }) }
        get("/get-paid") { call.respond(all().map { it.toMeta() }.filter { it.isPaid }) }
        post {
            val dto = call.receive<CreateEnrichmentApiKeyDTO>()
            val id = EnrichmentApiKeyId(backend.nextId().toString())
            val stored = StoredKey(id, dto.providerId, dto.name, dto.key, backend.newPermissions())
            keys[id] = stored
            call.respond(stored.toMeta())
        }
        put {
            val dto = call.receive<UpdateEnrichmentApiKeyDTO>()
            val stored = call.key(dto.id) ?: return@put
            stored.name = dto.name
            dto.key?.let { stored.key = it }
            call.respond(stored.toMeta())
        }
        delete {
            val id = call.receive<EnrichmentApiKeyId>()
            call.key(id) ?: return@delete
            keys.remove(id)
            call.respond(HttpStatusCode.OK)
        }
        get("/all-not-empty-providers") {
            val byProvider = all().groupBy { it.providerId }
            call.respond(byProvider.map { (provider, ofProvider) -> EnrichmentApiKeyProvider(provider, ofProvider.size) })
        }
        get("/get-by-provider/{providerId}") {
            val provider = EnrichmentProviderId(call.parameters["providerId"]!!)
            call.respond(all().filter { it.providerId == provider }.map { it.toMeta() })
        }
        get("/permissions/{id}") {
            keys[EnrichmentApiKeyId(call.parameters["id"]!!)]?.let { call.respond(it.permissions) } ?: call.respondNull()
        }
        post("/permissions/{id}") {
            val stored = call.key(EnrichmentApiKeyId(call.parameters["id"]!!)) ?: return@post
            stored.permissions = stored.permissions.apply(call.receive<PermissionsDelta>())
            call.respond(stored.permissions)
        }
        get("/count") { call.respond(keys.size) }
    }
}
