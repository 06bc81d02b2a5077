package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val userId: String,
    val email: String,
    val name: String,
)

/** The signed-in user, if any, and whether the user has a paid subscription. */
@Serializable
data class UserInfoResult(
    val user: UserInfo?,
    val hasPaidSubscription: Boolean,
)
