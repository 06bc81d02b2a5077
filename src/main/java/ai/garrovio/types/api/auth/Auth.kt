package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/** Where and how the user signs in. */
@Serializable
data class AuthConfig(
    val authorizeUrl: String,
    val clientId: String,
)

/** A group of users. */
@Serializable
data class GroupInfo(
    val groupId: String,
    val name: String,
)

/** The role of a user or group ([principalId]) on an entity. */
@Serializable
data class Role(
    val principalId: String,
    val access: String,
)

/** Who may do what with an entity. */
@Serializable
data class Permissions(
    val roles: List<Role> = emptyList(),
)

/** The permissions of an entity as they are shown. */
@Serializable
data class UiPermissions(
    val owner: Role?,
    val roles: List<Role>,
)

/** Roles to add (or replace, by principal) and principals to remove. */
@Serializable
data class PermissionsDelta(
    val added: List<Role> = emptyList(),
    val removed: List<String> = emptyList(),
)

/** An entity with an id and permissions. */
interface InfoWithPermissions<ID> {
    val id: ID
    val permissions: Permissions?

    fun withId(id: Int): InfoWithPermissions<ID>
}
