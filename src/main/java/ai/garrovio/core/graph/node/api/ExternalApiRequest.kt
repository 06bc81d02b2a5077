/*
 * Describes an outgoing HTTP call as serializable data and turns it into a Ktor request builder.
 */
package ai.garrovio.core.graph.node.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

/** An HTTP request that a node makes to an external API. */
@Serializable
data class ExternalApiRequest(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
) {
    /**
     * Each call makes a fresh builder. The this@ExternalApiRequest qualifier is needed because
     * url, method, headers and body are also builder members.
     */
    fun buildHttpRequest(): HttpRequestBuilder =
        HttpRequestBuilder().apply {
            url(this@ExternalApiRequest.url)
            method = HttpMethod.parse(this@ExternalApiRequest.method)
            this@ExternalApiRequest.headers.forEach { (name, value) -> header(name, value) }
            // The body is set only when it is non-null.
            this@ExternalApiRequest.body?.let { setBody(it) }
        }
}
