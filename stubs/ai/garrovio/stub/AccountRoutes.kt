/*
 * Stand-in of the Garrovio back end: the routes of sign-in, users and their migration, teams, groups and prompts, and
 * the plain routes of file transfer and external calls (FileRoutes.kt). Sign-in has no identity provider behind it:
 * the authorization code names the user's e-mail.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.webscoket.MigrateUserRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.GroupInfo
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserInfoResult
import ai.garrovio.types.api.sources.PromptDescriptor
import ai.garrovio.types.api.team.CreateTeamRequest
import ai.garrovio.types.api.team.TeamInvite
import ai.garrovio.types.api.team.TeamInviteResponse
import ai.garrovio.types.api.team.UiTeamInfo
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/** A user as the stand-in keeps it: signed in once, and whether the user's data has been migrated. */
private class StandInUser(val info: UserInfo, var migrated: Boolean = false)

/** A team: members by user id, and the e-mails invited that have not joined. */
private class StandInTeam(val id: String, var name: String) {
    val members = mutableListOf<String>()
    val pendingEmails = mutableListOf<String>()

    fun toUi() = UiTeamInfo(id, name, members.toList(), pendingEmails.toList())
}

fun Route.accountRoutes(backend: StandInBackend) {
    val users = java.util.Collections.synchronizedMap(LinkedHashMap<String, StandInUser>())
    val teams = java.util.Collections.synchronizedMap(LinkedHashMap<String, StandInTeam>())

    fun signedIn(): StandInUser? = backend.signedInUserId?.let { users[it] }
    fun userResult() = UserInfoResult(signedIn()?.info, hasPaidSubscription = false)
    fun userByEmail(email: String) = users.values.firstOrNull { it.info.email.equals(email, ignoreCase = true) }
    fun teamNamed(name: String) = teams.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun myTeamId() = teams.values.firstOrNull { backend.signedInUserId in it.members }?.id

    /** The groups: `Anybody` (every user) and a group per team. */
    fun groups() = listOf(GroupInfo("Anybody", "Anybody")) + teams.values.map { GroupInfo(it.id, it.name) }

    suspend fun RoutingCall.withTeam(id: String?, action: suspend (StandInTeam) -> Unit) {
        val team = teams[id] ?: return respondText("Team ${id ?: "of user ${backend.signedInUserId}"} not found", status = HttpStatusCode.NotFound)
        action(team)
    }

    route("/auth") {
        get("/config") {
            val origin = call.request.origin
            call.respond(AuthConfig("${origin.scheme}://${origin.serverHost}:${origin.serverPort}/auth/authorize", "garrovio-stand-in"))
        }
        get("/authorize") {
            val email = call.request.queryParameters["code"].orEmpty()
            if ("@" !in email || call.request.queryParameters["userState"].isNullOrBlank()) {
                return@get call.respondText("Invalid authorization code or user state", status = HttpStatusCode.BadRequest)
            }
            val user = userByEmail(email) ?: StandInUser(UserInfo(backend.nextId().toString(), email, email.substringBefore("@")))
                .also { users[it.info.userId] = it }
            backend.signedInUserId = user.info.userId
            call.respond(userResult())
        }
        post("/user") { call.respond(userResult()) }
        get("/refresh") { call.respond(userResult()) }
        get("/logout") {
            backend.signedInUserId = null
            call.respond(userResult())
        }
    }

    route("/api/v1/user") {
        get { users[call.request.queryParameters["userId"]]?.let { call.respond(it.info) } ?: call.respondNull() }
        get("/by-email") {
            userByEmail(call.request.queryParameters["email"].orEmpty())?.let { call.respond(it.info) } ?: call.respondNull()
        }
        get("/migration-required") {
            val user = signedIn() ?: return@get call.respondText("Not signed in", status = HttpStatusCode.Unauthorized)
            call.respond(!user.migrated)
        }
    }

    backend.hub.onSubscribe(MigrateUserRequestPayload::class) { _, _ ->
        val user = signedIn()
        val state = if (user == null) {
            OperationState<String>(OperationState.Status.FAILED, error = "Not signed in")
        } else {
            user.migrated = true
            OperationState(OperationState.Status.COMPLETED, result = user.info.userId)
        }
        SubscribeMigrateUserResultPayload(state)
    }

    route("/api/v1/repository/teams") {
        get("/get/{teamId}") { teams[call.parameters["teamId"]]?.let { call.respond(it.toUi()) } ?: call.respondNull() }
        get("/find/{name}") {
            val start = call.parameters["name"].orEmpty()
            call.respond(teams.values.filter { it.name.startsWith(start, ignoreCase = true) }.map { it.toUi() })
        }
        get("/name-available/{name}") { call.respond(teamNamed(call.parameters["name"].orEmpty()) == null) }
        post("/create") {
            val name = call.receive<CreateTeamRequest>().name
            if (name.isBlank() || teamNamed(name) != null) {
                return@post call.respondText("Team name '$name' is not available", status = HttpStatusCode.Conflict)
            }
            val team = StandInTeam(backend.nextId().toString(), name)
            backend.signedInUserId?.let { team.members += it }
            teams[team.id] = team
            call.respond(team.toUi())
        }
        post("/rename/{teamId}/{name}") {
            val name = call.parameters["name"].orEmpty()
            call.withTeam(call.parameters["teamId"]) { team ->
                if (name.isBlank() || teamNamed(name).let { it != null && it !== team }) {
                    return@withTeam call.respondText("Team name '$name' is not available", status = HttpStatusCode.Conflict)
                }
                team.name = name
                call.respond(team.toUi())
            }
        }
        get("/my") { call.withTeam(myTeamId()) { call.respond(it.toUi()) } }
        get("/my-team-name") { call.withTeam(myTeamId()) { call.respondText(it.name) } }
        delete("/user-teams/{userId}/{teamId}") {
            call.withTeam(call.parameters["teamId"]) { team ->
                team.members -= call.parameters["userId"].orEmpty()
                call.respond(HttpStatusCode.OK)
            }
        }
        route("/invite") {
            post {
                val invite = call.receive<TeamInvite>()
                call.withTeam(invite.teamId) { team ->
                    val (members, invited) = invite.emails.distinct().partition { userByEmail(it)?.info?.userId in team.members }
                    team.pendingEmails += invited.filter { it !in team.pendingEmails }
                    call.respond(TeamInviteResponse(invited, members))
                }
            }
            delete {
                val invite = call.receive<TeamInvite>()
                call.withTeam(invite.teamId) { team ->
                    team.pendingEmails -= invite.emails.toSet()
                    call.respond(HttpStatusCode.OK)
                }
            }
        }
    }

    route("/api/v1/repository/groups") {
        get("/get/{groupId}") { groups().firstOrNull { it.groupId == call.parameters["groupId"] }?.let { call.respond(it) } ?: call.respondNull() }
        get("/find/{name}") {
            val start = call.parameters["name"].orEmpty()
            call.respond(groups().filter { it.name.startsWith(start, ignoreCase = true) })
        }
    }

    /** A prompt to start from, and one to explain each stored flow. */
    get("/api/v1/prompts") {
        val flows = synchronized(backend.flows) { backend.flows.values.toList() }
        call.respond(
            listOf(PromptDescriptor("new-flow", "New flow", "Build a flow that loads, cleans and joins my data")) +
                flows.map { PromptDescriptor("explain-${it.id}", "Explain ${it.name}", "Explain what the flow '${it.name}' does, node by node (${it.nodes.size} nodes)") },
        )
    }

    fileRoutes()
}
