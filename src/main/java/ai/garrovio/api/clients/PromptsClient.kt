/*
 * Retrieves every prompt descriptor with a single GET on the injected Ktor client, decoding the
 * body into a list.
 */
package ai.garrovio.api.clients

import ai.garrovio.types.api.sources.PromptDescriptor
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class PromptsClient(private val client: HttpClient) {
    suspend fun prompts(): List<PromptDescriptor> {
        return client.get("/api/v1/prompts").body()
    }
}
