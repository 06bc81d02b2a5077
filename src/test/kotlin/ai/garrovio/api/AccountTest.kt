/*
 * Tests drive the account clients over the shared http client and websocket: signing in and out,
 * finding and migrating users, managing teams, finding groups, listing prompts and calling an
 * external API. Most tests sign a user in first through signIn, because later calls such as
 * createTeam and inviteUsers act for the signed-in user. The groups test signs out before it
 * creates its team. Each test runs its suspending calls inside runBlocking, and the two
 * subscription waits are bounded by withTimeout.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.AuthClient
import ai.garrovio.api.clients.GroupsClient
import ai.garrovio.api.clients.PromptsClient
import ai.garrovio.api.clients.TeamsClient
import ai.garrovio.api.clients.UsersClient
import ai.garrovio.api.clients.external.ExternalNodeClient
import ai.garrovio.api.clients.externalNodeClientModule
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.api.auth.GroupInfo
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.request.get
import io.ktor.client.statement.request
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.kodein.di.DI
import org.kodein.di.direct
import org.kodein.di.instance

class AccountTest : StandInTest() {
    private val auth by lazy { AuthClient(http) }
    private val teams by lazy { TeamsClient(http) }

    /**
     * assertNotNull fails the test when authorize gives no user; otherwise it returns the user as
     * non-null, so callers read its fields directly.
     */
    private suspend fun signIn(email: String) = assertNotNull(auth.authorize(email, "state").user)

    @Test
    fun `sign-in signs the user in and out, never with a paid subscription`() = runBlocking {
        // Only the ending of the authorize URL is checked, so the host of the server does not
        // matter.
        assertTrue(auth.config().authorizeUrl.endsWith("/auth/authorize"))
        val user = signIn("ann@example.com")
        assertEquals("ann@example.com", user.email)
        assertEquals(user, auth.authenticate().user)
        assertFalse(auth.checkSubscription().hasPaidSubscription)
        // logout answers with no user, and the authenticate that follows confirms that the session
        // is gone.
        assertNull(auth.logout().user)
        assertNull(auth.authenticate().user)
    }

    @Test
    fun `users are found by id and e-mail and migrated through the subscription`() = runBlocking {
        val users = UsersClient(http, websocket)
        val user = signIn("bob+data@example.com")
        assertEquals(user, users.userById(user.userId))
        assertEquals(user, users.getUserByEmail(user.email))
        // An unknown id gives null, not an exception.
        assertNull(users.userById("unknown"))
        assertTrue(users.isMigrationRequired())
        // Waits at most 30 seconds for the first state the migration subscription pushes. It must
        // be a COMPLETED operation whose result is the user's id, and after it isMigrationRequired
        // turns false.
        val state = withTimeout(30_000) { users.subscribeMigrateUserRequest().first() }
        assertEquals(OperationState(OperationState.Status.COMPLETED, result = user.userId), state)
        assertFalse(users.isMigrationRequired())
    }

    @Test
    fun `teams are created, found, renamed, invited to and left`() = runBlocking {
        val user = signIn("carl@example.com")
        val team = teams.createTeam("Analysts")
        assertEquals(team, teams.getOrNull(team.id))
        // "anal" finds "Analysts", so the name search matches part of a name and ignores case.
        assertEquals(listOf(team), teams.findTeamByName("anal"))
        assertFalse(teams.isTeamNameAvailable("Analysts"))
        assertEquals("Analytics & Co", teams.renameTeam(team.id, "Analytics & Co").name)
        assertEquals(team.id, teams.getUserTeam().id)
        assertEquals("Analytics & Co", teams.getUserTeamName())
        // The user's own address is already a member. The expected response puts only dan's
        // address in its first list and the member's address in its second, and only dan's address
        // becomes pending.
        val invite = teams.inviteUsers(listOf("dan@example.com", user.email), team.id)
        assertEquals(TeamInviteResponse(listOf("dan@example.com"), listOf(user.email)), invite)
        assertEquals(listOf("dan@example.com"), teams.getOrNull(team.id)?.pendingEmails)
        teams.removePendingUsers(listOf("dan@example.com"), team.id)
        teams.removeUserFromTeam(user.userId, team.id)
        val left = assertNotNull(teams.getOrNull(team.id))
        // After the pending address and the only member are removed, the team still exists with
        // both lists empty.
        assertEquals(emptyList(), left.members + left.pendingEmails)
        assertNull(teams.getOrNull("unknown"))
    }

    @Test
    fun `groups are found, and findGroupByName drops Anybody`() = runBlocking {
        val groups = GroupsClient(http)
        // Signed out on purpose. The built-in group "Anybody" is found by id, yet
        // findGroupByName("Any") returns only the new team, although "Anybody" also starts with
        // "Any".
        auth.logout()
        val team = teams.createTeam("Anything")
        assertEquals(GroupInfo("Anybody", "Anybody"), groups.getOrNull("Anybody"))
        assertEquals(listOf(GroupInfo(team.id, "Anything")), groups.findGroupByName("Any"))
        assertNull(groups.getOrNull("unknown"))
    }

    @Test
    fun `prompts name the stored flows`() = runBlocking {
        // createFlow stores a flow named Sales, and the prompts then include one named "Explain
        // Sales".
        createFlow("Sales")
        assertTrue(PromptsClient(http).prompts().any { it.name == "Explain Sales" })
    }

    @Test
    fun `external API calls reach an endpoint`() = runBlocking {
        // The client comes from a container that imports only externalNodeClientModule, so the
        // test uses the binding that module defines.
        val client = DI { import(externalNodeClientModule) }.direct.instance<ExternalNodeClient>()
        // The echo address is taken from the URL of a real GET made through http, so the base
        // address of the server is not spelled out here.
        val url = http.get("echo").request.url.toString()
        assertEquals("POST hello", client.executeApiRequest(ExternalApiRequest(url = url, method = "POST", body = "hello")))
    }
}
