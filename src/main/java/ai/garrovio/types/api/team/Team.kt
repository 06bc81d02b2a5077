/*
 * Serializable team payloads: a create request by name, an invite of e-mails to a team id, the
 * outcome of an invite, and the team as the UI shows it, with members and pending e-mails.
 */
package ai.garrovio.types.api.team

import kotlinx.serialization.Serializable

@Serializable
data class CreateTeamRequest(
    val name: String,
)

@Serializable
data class TeamInvite(
    val teamId: String,
    val emails: List<String>,
)

/** E-mails invited, and those that were members already. */
@Serializable
data class TeamInviteResponse(
    val invited: List<String>,
    val alreadyMembers: List<String>,
)

@Serializable
data class UiTeamInfo(
    val id: String,
    val name: String,
    val members: List<String>,
    val pendingEmails: List<String>,
)
