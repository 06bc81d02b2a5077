/*
 * Sends an ExternalApiRequest through the injected Ktor HttpClient and returns the response body
 * as a String. Every call first waits a fixed 50 milliseconds before the request is executed.
 */
package ai.garrovio.api.clients.external

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

class ExternalNodeClientImpl(
    private val httpClient: HttpClient,
) : ExternalNodeClient {
    override suspend fun executeApiRequest(externalApiRequest: ExternalApiRequest): String {
        // short pause before every external request
        delay(defaultRequestDelay)
        // The request builder comes from the ExternalApiRequest itself; the body is read as text
        // without any status check here.
        return HttpStatement(
            builder = externalApiRequest.buildHttpRequest(),
            client = httpClient,
        ).execute().bodyAsText()
    }

    /**
     * Because the delay is kept in the companion object, every instance shares the same value.
     */
    private companion object {
        private val defaultRequestDelay = 50.milliseconds
    }
}
