/*
 * Wraps an injected Ktor HttpClient with suspend calls to the enrichment API key endpoints, each
 * sending one request and decoding the response body into the declared return type. Paths are
 * relative, so the host and body serialization come from how the injected client is configured.
 */
package ai.garrovio.api.clients

import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyProvider
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class EnrichmentKeysClient(
    private val client: HttpClient,
) {
    suspend fun allEnrichmentKeys(): List<EnrichmentApiKeyMeta> =
        client.get("/api/v1/enrichment-api-keys").body()

    suspend fun getPaidEnrichmentKeys(): List<EnrichmentApiKeyMeta> =
        client.get("/api/v1/enrichment-api-keys/get-paid").body()

    suspend fun createEnrichmentKey(dto: CreateEnrichmentApiKeyDTO): EnrichmentApiKeyMeta =
        client.post("/api/v1/enrichment-api-keys") {
            setBody(dto)
        }.body()

    suspend fun updateEnrichmentKey(dto: UpdateEnrichmentApiKeyDTO): EnrichmentApiKeyMeta =
        client.put("/api/v1/enrichment-api-keys") {
            setBody(dto)
        }.body()

    /**
     * The key id travels in the request body, not the URL, and the response is decoded as Unit, so
     * callers get no data back.
     */
    suspend fun deleteEnrichmentKey(id: EnrichmentApiKeyId) =
        client.delete("/api/v1/enrichment-api-keys") {
            setBody(id)
        }.body<Unit>()

    suspend fun allNotEmptyProviders(): List<EnrichmentApiKeyProvider> =
        client.get("/api/v1/enrichment-api-keys/all-not-empty-providers").body()

    /**
     * The provider id is placed in the path through its string form.
     */
    suspend fun getEnrichmentKeys(providerId: EnrichmentProviderId): List<EnrichmentApiKeyMeta> =
        client.get("/api/v1/enrichment-api-keys/get-by-provider/$providerId").body()

    // Any failure while fetching yields null instead of an exception.
    suspend fun getPermissions(id: EnrichmentApiKeyId): UiPermissions? =
        try {
            // The nullable body type lets an empty or null payload also come back as null.
            client.get("/api/v1/enrichment-api-keys/permissions/$id").body<UiPermissions?>()
        } catch (e: Exception) {
            null
        }

    /**
     * Only the change set is sent, and the server's resulting permissions are returned for the
     * caller to show.
     */
    suspend fun setPermissions(id: EnrichmentApiKeyId, permissionsDelta: PermissionsDelta): UiPermissions =
        client.post("/api/v1/enrichment-api-keys/permissions/$id") {
            setBody(permissionsDelta)
        }.body()

    /**
     * Returns a single integer count rather than the key list.
     */
    suspend fun allEnrichmentKeysCount(): Int =
        client.get("/api/v1/enrichment-api-keys/count").body()

}
