package ai.garrovio.api.utils

import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.io.Source

fun HttpRequestBuilder.uploadFileByPath(
    source: Source,
    /** File size in bytes. If given, it is sent as the Content-Length header. */
    fileSize: Long? = null,
    onUploadProgress: ProgressListener? = null,
) {
  // The listener is registered only when given, so uploads without one report no progress.
  onUploadProgress?.let { onUpload(it) }
  fileSize?.let { header(HttpHeaders.ContentLength, it) }

  val req: Any = ByteReadChannel(source)

  when (req) {
    null -> {
      body = NullBody
      bodyType = TypeInfo(ByteReadChannel::class, getKType<ByteReadChannel>())
    }

    is OutgoingContent -> {
      body = req
      bodyType = null
    }

    else -> {
      body = req
      // bodyType names ByteReadChannel so the client handles the body as a channel; its KType is
      // null if typeOf fails.
      bodyType = TypeInfo(ByteReadChannel::class, getKType<ByteReadChannel>())
    }
  }
}

/** Returns the type of [T], or null if it cannot be resolved. */
private inline fun <reified T> getKType(): KType? =
    try {
      typeOf<T>()
    } catch (_: Throwable) {
      null
    }
