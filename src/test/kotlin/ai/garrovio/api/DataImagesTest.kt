/*
 * One test follows a file data image through its life. It creates the image, reads the file again
 * with another delimiter, checks the metadata, then makes a refresh fail while the websocket
 * subscription watches. The subscription is started, and confirmed live, before the file is
 * deleted. That way both its first COMPLETED state and the later FAILED state are captured.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.DataImagesClient
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.tools.coroutines.OperationState.Status
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import java.nio.file.Files
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DataImagesTest : StandInTest() {
    @Test
    fun `a data image is read, changed, refreshed and its changes pushed`() = runBlocking {
        val images = DataImagesClient(http, websocket)
        // The header "a|b" stays a single field until updateDataImage sets the delimiter to "|".
        val file = Files.createTempFile("sales", ".csv").apply { writeText("a|b\n1|2\n") }
        val image = images.createDataImage(file.toString())
        assertEquals(file.fileName.toString(), image.name)
        val updated = images.updateDataImage(image.id, FileFormat(delimiter = "|"))
        assertEquals(listOf("a", "b"), updated.schema.fields.map { it.name })
        assertEquals(updated.schema, images.getDataImage(image.id).fileSchema)
        val meta = images.getDataImageMeta(image.id)
        // One data row after the header and two columns.
        assertEquals(Triple(file.toString(), 1, 2), Triple(meta.path, meta.numberOfRows, meta.numberOfCols))

        // The flow has one source node, "s", reading the image, so the refresh has a node to
        // resolve.
        val flowId = createFlow("f", SourceNode(NodeId("s"), "s", 0, 0, emptyList(), updated))
        val seen = mutableListOf<OperationState<Unit>>()
        val subscribed = CompletableDeferred<Unit>()
        withTimeout(30_000) {
            val failed = async {
                // Each state is recorded in seen and marks the subscription live; collection stops
                // at the first FAILED state.
                images.subscribeFileDataImageChangedRequest(image.id)
                    .first { seen += it; subscribed.complete(Unit); it.status == Status.FAILED }
            }
            // Deleting the file only after this point ensures that the failure is pushed to a
            // collector that is already running.
            subscribed.await()
            file.deleteExisting()
            // The refresh reports on each requested node. "s" fails because its file is missing.
            // "x" is not a source node of the flow, so it carries no image id.
            assertEquals(
                listOf(
                    RefreshDataSourceResult(NodeId("s"), image.id, "File not found: $file"),
                    RefreshDataSourceResult(NodeId("x"), null, "Node x is not a source node of flow $flowId"),
                ),
                images.refreshDataImage(flowId, listOf(NodeId("s"), NodeId("x"))),
            )
            assertEquals("File not found: $file", failed.await().error)
            // The state pushed first, before the deletion, was COMPLETED.
            assertEquals(Status.COMPLETED, seen.first().status)
        }
    }
}
