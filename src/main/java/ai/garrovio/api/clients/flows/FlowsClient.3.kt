package ai.garrovio.api.clients.flows

import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url

class FlowsClient(private val client: HttpClient)  {

    suspend fun getPermissions(flowId: String): UiPermissions? {
        return try {
            client.get {
                url("/api/v1/flow/permissions/$flowId")
            }.body<UiPermissions?>()
        } catch (e: Exception) {
            null // Return null on any error
        }
    }

    suspend fun setPermissions(flowId: String, permissionsDelta: PermissionsDelta): UiPermissions {
        return client.post {
            url("/api/v1/flow/permissions/$flowId")
            setBody(permissionsDelta)
        }.body()
    }
}
