/*
 * Streams the body of an HTTP GET response without loading it all into memory, as extension
 * functions on a Ktor HttpClient. Each function applies the caller's headers and an optional
 * progress listener, runs the request inside execute, and throws IllegalStateException with the
 * status code and text on a non-2xx response. writeFileToSink copies the body into a kotlinx-io
 * Sink and returns the byte count, while throughPipelineStream hands the body channel to a
 * caller-supplied reader.
 */
package ai.garrovio.api

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.copyTo
import kotlinx.io.Sink
import kotlinx.io.asByteChannel

private val logger = KotlinLogging.logger {}

suspend fun HttpClient.writeFileToSink(
    url: String,
    sink: Sink,
    setupHeaders: HeadersBuilder.() -> Unit = {},
    onDownloadProgress: ProgressListener? = null,
): Long {
    // The result is the byte count returned by copyTo.
    return prepareRequest {
        url(url)
        setupHeaders.invoke(this.headers)

        onDownloadProgress?.let {
            onDownload(it)
        }

        method = HttpMethod.Get
    }.execute { res ->
        if (!res.status.isSuccess()) {
            val description = "${res.status.value}: ${res.status.description}"
            logger.error { "$url upload failed: $description" }
            // The sink is closed here because the sink.use block below is never reached on this
            // path.
            sink.close()
            error(description)
        }

        // Closes the sink after the copy, including when the copy throws.
        sink.use {
            res.bodyAsChannel().copyTo(sink.asByteChannel())
        }
    }
}


suspend fun HttpClient.throughPipelineStream(
    url: String,
    setupHeaders: HeadersBuilder.() -> Unit = {},
    onDownloadProgress: ProgressListener? = null,
    byteReadChannelReader: suspend ByteReadChannel.() -> Unit,
) {
    return prepareRequest {
        url(url)

        setupHeaders.invoke(this.headers)

        onDownloadProgress?.let {
            onDownload(it)
        }

        method = HttpMethod.Get
    }.execute { res ->
        if (!res.status.isSuccess()) {
            val description = "${res.status.value}: ${res.status.description}"
            error(description)
        }
        // The reader must finish with the channel before this block returns, because the response
        // is released once execute completes.
        res.bodyAsChannel().byteReadChannelReader()
    }
}
