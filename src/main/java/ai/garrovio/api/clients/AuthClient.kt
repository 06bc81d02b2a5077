/*
 * Wraps a Ktor HttpClient to call the server's auth endpoints, each method sending one request to
 * a relative path and decoding the response body into AuthConfig or UserInfoResult.
 */
package ai.garrovio.api.clients

import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.domain.UserInfoResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post

class AuthClient(private val client: HttpClient) {
    suspend fun config(): AuthConfig = client.get("/auth/config").body()
    suspend fun authenticate(): UserInfoResult = client.post("/auth/user").body()
    suspend fun checkSubscription(): UserInfoResult = client.get("/auth/refresh").body()
    suspend fun logout(): UserInfoResult = client.get("/auth/logout").body()

    /**
     * Sends code and state as query parameters, with state under the name userState rather than
     * state.
     */
    suspend fun authorize(code: String, state: String): UserInfoResult = client.get("/auth/authorize") {
        parameter("code", code)
        parameter("userState", state)
    }.body()
}
