/*
 * Wraps the team endpoints of the repository API, with each method issuing one request through the
 * injected Ktor client and reading the response with body() into its declared return type. Paths
 * are relative, so they resolve against whatever base the client is configured with. The only
 * state is the client, so calls need no particular order.
 */
package ai.garrovio.api.clients

import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.encodeURLParameter

class TeamsClient(private val client: HttpClient) {
    /**
     * The nullable return type makes body() target UiTeamInfo?, and teamId goes into the path
     * unencoded.
     */
    suspend fun getOrNull(teamId: String): UiTeamInfo? {
        val response = client.get(urlString = "/api/v1/repository/teams/get/$teamId")
        return response.body()
    }

    suspend fun findTeamByName(nameStart: String): List<UiTeamInfo> {
        // Encoding keeps the name in one path segment, so "a/b" is sent as "a%2Fb".
        val response = client.get(urlString = "/api/v1/repository/teams/find/${nameStart.encodeURLParameter()}")
        return response.body()
    }

    suspend fun isTeamNameAvailable(name: String): Boolean {
        val response = client.get(urlString = "/api/v1/repository/teams/name-available/${name.encodeURLParameter()}")
        return response.body()
    }

    suspend fun removeUserFromTeam(userId: String, teamId: String) {
        val response = client.delete(urlString = "/api/v1/repository/teams/user-teams/$userId/$teamId")
        // With a Unit return type, body() reads the response as Unit, so its content is not
        // returned.
        return response.body()
    }

    suspend fun getUserTeam(): UiTeamInfo {
        val response = client.get(urlString = "/api/v1/repository/teams/my")
        return response.body()
    }

    suspend fun getUserTeamName(): String {
        val response = client.get(urlString = "/api/v1/repository/teams/my-team-name")
        return response.body()
    }

    suspend fun renameTeam(teamId: String, name: String): UiTeamInfo {
        // Only the new name is encoded; teamId is inserted as given.
        val response = client.post(urlString = "/api/v1/repository/teams/rename/$teamId/${name.encodeURLParameter()}")
        return response.body()
    }

    suspend fun createTeam(name: String): UiTeamInfo {
        val response = client.post(urlString = "/api/v1/repository/teams/create") {
            // The request object is turned into the body by whatever serialization the client has
            // installed.
            setBody(CreateTeamRequest(name))
        }
        return response.body()
    }

    suspend fun inviteUsers(emails: List<String>, teamId: String): TeamInviteResponse {
        val response = client.post(urlString = "/api/v1/repository/teams/invite") {
            setBody(TeamInvite(teamId, emails))
        }
        return response.body()
    }

    suspend fun removePendingUsers(emails: List<String>, teamId: String) {
        // This uses the same TeamInvite shape as inviteUsers, but as a DELETE to withdraw pending
        // invites for those emails.
        val response = client.delete(urlString = "/api/v1/repository/teams/invite") {
            setBody(TeamInvite(teamId, emails))
        }
        return response.body()
    }
}
