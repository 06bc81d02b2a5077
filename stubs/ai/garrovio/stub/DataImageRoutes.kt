/*
 * Stand-in of the Garrovio back end: the data images read from CSV files, their routes and the websocket subscription
 * that reports their changes.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.dataimage.FileDataImageInstanceState
import ai.garrovio.api.types.dataimage.FileDataImageState
import ai.garrovio.api.types.dataimage.UpdateFileDataImageDTO
import ai.garrovio.api.types.datasets.DriveItemPreviewData
import ai.garrovio.api.types.webscoket.FileDataImageChangedRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFileDataImageChangedResultPayload
import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLink
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.table.CellView
import ai.garrovio.core.table.FieldInfo
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.tools.coroutines.OperationState.Status
import ai.garrovio.types.api.sources.RefreshDataSourceDTO
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FileLinkId
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Rows of a table shown in a cell view. */
private const val PREVIEW_ROWS = 100

/** A data image with the table last read from its file and the state of that reading. */
class StoredImage(var image: FileDataImage, var table: CsvTable, val createdAt: String) {
    var updatedAt: String = createdAt
    var state: OperationState<Unit> = OperationState(Status.COMPLETED)

    fun preview() = DriveItemPreviewData(
        fileDataImage = image,
        cellView = table.firstRowsView(),
        errors = table.unevenRowErrors().toTypedArray(),
        suggestedName = image.name.substringBeforeLast('.'),
        rowsCount = table.rows.size.toString(),
    )
}

fun CsvTable.firstRowsView() = CellView(header, rows.take(PREVIEW_ROWS))

/** The rows whose number of cells is not that of the header. */
fun CsvTable.unevenRowErrors() = rows.withIndex().filter { it.value.size != header.size }
    .map { "Row ${it.index + 1} has ${it.value.size} cells, ${header.size} expected" }

private fun CsvTable.schema() = FileSchema(header.mapIndexed { i, name -> FieldInfo(i.toString(), name) })

/** The data images of the stand-in; a change is pushed to the subscribers of the image. */
class DataImageStore(private val backend: StandInBackend) {
    private val images = ConcurrentHashMap<DataImageId, StoredImage>()

    operator fun get(id: DataImageId): StoredImage = images[id] ?: throw NotFoundException("Data image $id not found")

    /** Reads the CSV file at [path] and keeps it as a new data image. */
    fun create(path: String): StoredImage {
        val table = readCsv(path)
        val id = DataImageId(backend.nextId())
        val image = FileDataImage(id, File(path).name, table.schema(), FileLink(path))
        return StoredImage(image, table, backend.now()).also { images[id] = it }
    }

    /** Reads the file of [stored] again with [format]; a failure is kept as its state and thrown. */
    suspend fun reread(stored: StoredImage, format: FileFormat = stored.image.fileFormat) {
        try {
            stored.table = readCsv(stored.image.fileLink.filePath, format.delimiter)
            stored.image = stored.image.copy(schema = stored.table.schema(), fileFormat = format)
            stored.state = OperationState(Status.COMPLETED)
        } catch (e: IllegalArgumentException) {
            stored.state = OperationState(Status.FAILED, error = e.message)
            throw e
        } finally {
            stored.updatedAt = backend.now()
            backend.hub.publish { it is FileDataImageChangedRequestPayload && it.dataImageId == stored.image.id }
        }
    }

    fun state(id: DataImageId): OperationState<Unit> =
        images[id]?.state ?: OperationState(Status.FAILED, error = "Data image $id not found")
}

/** The file data image a node's data image stands for. */
fun DataImage.fileImageId(): DataImageId = when (this) {
    is FileDataImage -> id
    is DriveDataImage -> dataImage.fileImageId()
}

/** Answers a missing entity with 404 and a failed check with 400, each with its message as the body. */
val AnswerDriveFailures = createRouteScopedPlugin("AnswerDriveFailures") {
    on(CallFailed) { call, cause ->
        when (cause) {
            is NotFoundException -> call.respondText(cause.message ?: "Not found", status = HttpStatusCode.NotFound)
            is IllegalArgumentException -> call.respondText(cause.message ?: "Bad request", status = HttpStatusCode.BadRequest)
        }
    }
}

fun Route.dataImageRoutes(backend: StandInBackend, images: DataImageStore) {
    backend.hub.onSubscribe(FileDataImageChangedRequestPayload::class) { payload, _ ->
        SubscribeFileDataImageChangedResultPayload(images.state(payload.dataImageId))
    }
    route("/api/v1/data-image") {
        install(AnswerDriveFailures)
        post("/create") { call.respond(images.create(call.receiveText()).image) }
        post("/update") {
            val dto = call.receive<UpdateFileDataImageDTO>()
            val stored = images[dto.dataImageId]
            images.reread(stored, dto.fileFormat)
            call.respond(stored.image)
        }
        post("/refresh") {
            val dto = call.receive<RefreshDataSourceDTO>()
            val flow = backend.flows[dto.flowId] ?: throw NotFoundException("Flow ${dto.flowId} not found")
            call.respond(dto.nodeIds.map { nodeId ->
                val node = flow.nodes.find { it.nodeId == nodeId } as? SourceNode
                    ?: return@map RefreshDataSourceResult(nodeId, null, "Node $nodeId is not a source node of flow ${flow.id}")
                val id = node.dataImage.fileImageId()
                try {
                    images.reread(images[id])
                    RefreshDataSourceResult(nodeId, id)
                } catch (e: Exception) {
                    RefreshDataSourceResult(nodeId, id, e.message)
                }
            })
        }
        get("/meta/{id}") {
            val stored = images[DataImageId(call.parameters["id"]!!.toInt())]
            val image = stored.image
            call.respond(
                FileDataImageInstanceState(
                    image.id, stored.createdAt, stored.updatedAt, image.fileLink.filePath,
                    numberOfRows = stored.table.rows.size,
                    numberOfCols = stored.table.header.size,
                ),
            )
        }
        get("/{id}") {
            val stored = images[DataImageId(call.parameters["id"]!!.toInt())]
            val image = stored.image
            val path = image.fileLink.filePath
            call.respond(
                FileDataImageState(
                    image.id, FileLinkId(path), image.name, path, image.fileFormat, image.schema,
                    fileSize = File(path).length().toString(),
                    refreshKey = RefreshKey(stored.updatedAt),
                ),
            )
        }
    }
}
