/*
 * Checks the file transfer helpers against the files endpoint. A 300,000-byte body is sent with
 * PUT through uploadFileByPath while UpdateProgressState records progress. The same file is then
 * read back whole with writeFileToSink and as a stream with throughPipelineStream. A second test
 * covers an upload with no size and failing download statuses, and a third drives
 * UpdateProgressState directly to pin down when it reports.
 */
package ai.garrovio.api

import ai.garrovio.api.utils.UpdateProgressState
import ai.garrovio.api.utils.uploadFileByPath
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readRemaining
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import kotlinx.io.RawSink
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.readString

class FileTransferTest : StandInTest() {
    /**
     * Byte values cycle through 0 to 250 (index mod 251), so a shifted or truncated copy cannot
     * compare equal.
     */
    private val bytes = ByteArray(300_000) { (it % 251).toByte() }

    @Test
    fun `a file is uploaded with its length and progress, then downloaded and streamed back`() = runBlocking {
        val uploaded = mutableListOf<Pair<Int, Long>>()
        // Records each reported percent together with the total size; the sent count is ignored
        // here.
        val progress = UpdateProgressState { percent, _, size -> uploaded += percent to size }
        val response = http.put("files/data/a.bin") {
            uploadFileByPath(Buffer().apply { write(bytes) }, bytes.size.toLong(), progress::updateProgress)
        }
        assertEquals(HttpStatusCode.Created, response.status)
        // Every progress report is expected to carry the full length as its size.
        assertEquals(setOf(bytes.size.toLong()), uploaded.map { it.second }.toSet())
        // The last report only has to reach 98 percent, not exactly 100.
        assertTrue(uploaded.last().first >= 98)

        val downloaded = Buffer()
        var received = 0L
        // writeFileToSink answers the number of bytes written, and the last sent value passed to
        // the callback must equal it.
        assertEquals(bytes.size.toLong(), http.writeFileToSink("files/data/a.bin", downloaded) { sent, _ -> received = sent })
        assertContentEquals(bytes, downloaded.readByteArray())
        assertEquals(bytes.size.toLong(), received)

        var streamed = ByteArray(0)
        http.throughPipelineStream("files/data/a.bin") { streamed = readRemaining().readByteArray() }
        assertContentEquals(bytes, streamed)
    }

    @Test
    fun `an upload without a size has no Content-Length, and a failed download status fails`() = runBlocking<Unit> {
        val response = http.put("files/b.bin") { uploadFileByPath(Buffer().apply { write(bytes) }) }
        // With no size, no Content-Length is sent, and this endpoint answers 411 Length Required.
        assertEquals(HttpStatusCode.LengthRequired, response.status)

        val sink = (Buffer() as RawSink).buffered()
        // A non-success status surfaces as an IllegalStateException whose message is the status
        // code and its description.
        assertEquals("404: Not Found", assertFailsWith<IllegalStateException> { http.writeFileToSink("files/b.bin", sink) }.message)
        // After the failed download the sink is expected to be closed, so further writes throw.
        assertFailsWith<IllegalStateException> { sink.writeByte(1) }
        // The streaming call fails on the same status before the empty block runs.
        assertFailsWith<IllegalStateException> { http.throughPipelineStream("files/b.bin") {} }
    }

    @Test
    fun `progress is reported only when it grew by more than one percent, and not without a size`() = runBlocking {
        val calls = mutableListOf<Triple<Int, Long, Long>>()
        val unknownSize = UpdateProgressState { percent, sent, size -> calls += Triple(percent, sent, size) }
        // With a null total nothing is reported, however many bytes are sent.
        listOf(500L, 600L).forEach { unknownSize.updateProgress(it, null) }
        val state = UpdateProgressState { percent, sent, size -> calls += Triple(percent, sent, size) }
        // Against a size of 1000: 5 bytes is 0.5 percent, below the step. 20 is 2 percent, more
        // than one above 0, so it is reported. 30 is exactly one above 2, not more, so it is
        // skipped. 31 is 3.1 and is reported as 3. 1000 is reported as 100.
        listOf(5L, 20L, 30L, 31L, 1000L).forEach { state.updateProgress(it, 1000) }
        assertEquals(listOf(Triple(2, 20L, 1000L), Triple(3, 31L, 1000L), Triple(100, 1000L, 1000L)), calls)
    }
}
