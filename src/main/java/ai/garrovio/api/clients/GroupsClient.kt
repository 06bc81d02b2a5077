/*
 * Fetches group records with GET requests on the injected Ktor client, using path-only URLs, and
 * decodes each response body into GroupInfo values.
 */
package ai.garrovio.api.clients

import ai.garrovio.types.api.auth.GroupInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.encodeURLParameter

class GroupsClient(private val client: HttpClient) {

    suspend fun getOrNull(groupId: String): GroupInfo? {
        return client.get("/api/v1/repository/groups/get/$groupId").body()
    }

    suspend fun findGroupByName(nameStart: String): List<GroupInfo> {
        // The prefix is URL-encoded because it is placed straight into the path, where spaces or
        // slashes would otherwise change the route.
        val encodedName = nameStart.encodeURLParameter()
        // Any returned entry whose groupId is exactly "Anybody" is dropped.
        return client.get("/api/v1/repository/groups/find/$encodedName").body<List<GroupInfo>>()
            .filter { it.groupId != "Anybody" }
    }

}
