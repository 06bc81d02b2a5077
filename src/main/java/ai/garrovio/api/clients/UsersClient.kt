/*
 * Wraps user lookups over HTTP and a user-migration subscription over a websocket. The three
 * lookups send GET requests to relative paths and decode the response body, while the migration
 * method hands the websocket subscription stream to SubscribeMigrateUserRequestFlow.
 */
package ai.garrovio.api.clients

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.webscoket.MigrateUserRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeMigrateUserResultPayload
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.api.auth.domain.UserInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.flow.Flow

class UsersClient(
    private val client: HttpClient,
    private val garrovioWebsocketClient: GarrovioWebsocketClient,
) {

    /**
     * The id goes out as the userId query parameter, and the response body is decoded as a
     * nullable UserInfo.
     */
    suspend fun userById(userId: String): UserInfo? = client.get("/api/v1/user") {
        parameter("userId", userId)
    }.body()

    suspend fun getUserByEmail(email: String): UserInfo? =
        client.get("/api/v1/user/by-email") {
            parameter("email", email)
        }.body()
    
    /**
     * The response body is decoded directly as a Boolean.
     */
    suspend fun isMigrationRequired(): Boolean = client.get("/api/v1/user/migration-required").body()

    /**
     * The websocket subscription is requested when this method is called, sending
     * MigrateUserRequestPayload, and its stream is wrapped to emit OperationState values carrying
     * a String.
     */
    fun subscribeMigrateUserRequest(): Flow<OperationState<String>> =
        SubscribeMigrateUserRequestFlow(garrovioWebsocketClient.subscribe<SubscribeMigrateUserResultPayload>(MigrateUserRequestPayload))
}
