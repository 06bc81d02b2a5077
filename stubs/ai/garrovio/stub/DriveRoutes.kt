/*
 * Stand-in of the Garrovio back end: the routes of drive items (look-up, life cycle, previews, variants) and, through
 * DataImageRoutes.kt, of data images.
 */
package ai.garrovio.stub

import ai.garrovio.api.types.datasets.DatasetVariant
import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemCreateFromDataImageDTO
import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemDescriptor
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemRefreshPreviewDTO
import ai.garrovio.api.types.datasets.DriveItemReplaceSourceDTO
import ai.garrovio.api.types.datasets.DriveItemTableData
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.concurrent.ConcurrentHashMap

/** A drive item with what the stand-in keeps beside its info. */
class StoredDriveItem(var info: DriveItemInfo, var permissions: UiPermissions) {
    var settings: DatasetSettings = DatasetSettings.emptyDatasetSettings

    fun tableData(isPreview: Boolean): DriveItemTableData {
        val image = info.dataImage as FileDataImage
        val table = readCsv(image.fileLink.filePath, image.fileFormat.delimiter)
        return DriveItemTableData(
            name = info.name,
            fileDataImage = image,
            cellView = table.firstRowsView(),
            notifiedAboutFileSize = info.notifiedAboutFileSize,
            settings = settings,
            variants = info.variants,
            currentVariant = info.currentVariantId,
            errors = table.unevenRowErrors(),
            isPreview = isPreview,
        )
    }

    fun variant(id: VariantId): DatasetVariant =
        info.variants.find { it.id == id } ?: throw NotFoundException("Variant $id of drive item ${info.id} not found")

    /** Adds the variant [make] builds with the next variant id and makes it current. */
    fun addVariant(now: String, make: (VariantId) -> DatasetVariant) {
        val variant = make(VariantId(info.variants.maxOf { it.id.id } + 1))
        info = info.copy(variants = info.variants + variant, currentVariantId = variant.id, updatedAt = now)
    }
}

private fun ApplicationCall.intParameter(name: String) = parameters[name]!!.toInt()

fun Route.driveRoutes(backend: StandInBackend) {
    val images = DataImageStore(backend)
    val items = ConcurrentHashMap<DriveItemId, StoredDriveItem>()

    fun item(id: DriveItemId) = items[id] ?: throw NotFoundException("Drive item $id not found")
    fun ApplicationCall.item() = item(DriveItemId(intParameter("id")))
    val sortKeys = mapOf<String, (DriveItemInfo) -> String>(
        "name" to { it.name.lowercase() },
        "createdAt" to { it.createdAt },
        "updatedAt" to { it.updatedAt },
    )

    fun allSorted(call: ApplicationCall) = call.sortedAsAsked(items.values.map { it.info }.sortedBy { it.id.id }, sortKeys)

    fun add(info: DriveItemInfo, permissions: UiPermissions): DriveItemId {
        items[info.id] = StoredDriveItem(info.copy(permissions = permissions.toPermissions()), permissions)
        return info.id
    }

    dataImageRoutes(backend, images)
    route("/api/v1/driveItem") {
        install(AnswerDriveFailures)
        get { call.respond(allSorted(call)) }
        get("/descriptors") {
            call.respond(allSorted(call).map {
                val permissions = item(it.id).permissions
                DriveItemDescriptor(
                    it.id, it.name, it.description, it.ownerNodeId, it.dataImage, it.createdAt, it.updatedAt,
                    it.notifiedAboutFileSize, it.variants, it.currentVariant, permissions.owner, permissions.roles.size,
                )
            })
        }
        get("/recent") { call.respond(items.values.map { it.info }.sortedWith(compareByDescending<DriveItemInfo> { it.updatedAt }.thenByDescending { it.id.id }).take(10)) }
        get("/{id}") { call.respond(call.item().tableData(isPreview = false)) }
        get("/preview/{id}") { call.respond(call.item().tableData(isPreview = true)) }
        get("/data-image/{id}") { call.item().info.let { call.respond(DriveDataImage(it.id, it.dataImage)) } }

        post("/create") {
            val dto = call.receive<DriveItemCreateFromDataImageDTO>()
            val image = images[dto.dataImageId].image
            val id = DriveItemId(backend.nextId())
            call.respond(add(DriveItemInfo.create(image, null, backend.now(), id).copy(name = dto.name), backend.newPermissions()))
        }
        post("/create-if-not-exists") {
            val dto = call.receive<DriveItemCreateDTO>()
            val existing = items.values.find { it.info.name == dto.name }
            if (existing != null) return@post call.respond(existing.info.id)
            val info = DriveItemInfo.create(dto.dataImage, dto.ownerNodeId, backend.now(), DriveItemId(backend.nextId()))
            val permissions = backend.newPermissions().let { it.copy(roles = dto.permissions?.roles ?: it.roles) }
            call.respond(add(info.copy(name = dto.name), permissions))
        }
        delete("/{id}") {
            val id = call.item().info.id
            items.remove(id)
            call.respondText("Drive item $id deleted")
        }
        post("/replace-source") {
            val dto = call.receive<DriveItemReplaceSourceDTO>()
            val item = item(dto.driveItemId)
            item.info = item.info.copy(dataImage = images[dto.dataImageId].image, updatedAt = backend.now())
            call.respond(item.tableData(isPreview = false))
        }
        post("/sample-warning-notified/{id}") {
            val item = call.item()
            item.info = item.info.copy(notifiedAboutFileSize = call.receive<Boolean>())
            call.respond(HttpStatusCode.OK)
        }
        post("/settings/{id}") {
            call.item().settings = call.receive<DatasetSettings>()
            call.respond(HttpStatusCode.OK)
        }
        post("/create-preview") { call.respond(images.create(call.receiveText()).preview()) }
        post("/refresh-preview") {
            val dto = call.receive<DriveItemRefreshPreviewDTO>()
            val stored = images[dto.dataImageId]
            images.reread(stored, dto.fileFormat)
            call.respond(stored.preview())
        }
        delete("/delete-preview/{id}") {
            val image = images[DataImageId(call.intParameter("id"))].image
            val flows = synchronized(backend.flows) { backend.flows.values.toList() }
            val users = items.values.filter { it.info.dataImage.let { i -> i is FileDataImage && i.id == image.id } }
                .map { "drive item ${it.info.name}" } +
                flows.flatMap { flow ->
                    flow.nodes.filterIsInstance<SourceNode>().filter { it.dataImage.fileImageId() == image.id }
                        .map { "node ${it.nodeName} of flow ${flow.name}" }
                }
            call.respondText("Deleting ${image.name} deletes ${users.joinToString().ifEmpty { "nothing else" }}")
        }
        get("/permissions/{id}") { call.respond(call.item().permissions) }
        post("/permissions/{id}") {
            val item = call.item()
            item.permissions = item.permissions.apply(call.receive<PermissionsDelta>())
            item.info = item.info.copy(permissions = item.permissions.toPermissions())
            call.respond(item.permissions)
        }

        route("/variant") {
            post("/create") {
                val dto = call.receive<DriveItemCreateVariantDTO>()
                val item = item(dto.driveItemId)
                item.addVariant(backend.now()) { DatasetVariant.create(it, dto.name, dto.views) }
                call.respond(item.info)
            }
            post("/duplicate") {
                val dto = call.receive<DriveItemDuplicateVariantDTO>()
                val item = item(dto.driveItemId)
                val source = item.variant(dto.variantId)
                item.addVariant(backend.now()) { source.copy(id = it, name = "${source.name} copy") }
                call.respond(item.info)
            }
            post("/update") {
                val dto = call.receive<DriveItemUpdateVariantDTO>()
                val item = item(dto.driveItemId)
                val old = item.variant(dto.variantId)
                val new = old.copy(name = dto.name ?: old.name, views = dto.views ?: old.views)
                item.info = item.info.copy(variants = item.info.variants.map { if (it == old) new else it }, updatedAt = backend.now())
                call.respond(item.info)
            }
            delete("/delete/{id}/{variantId}") {
                val item = call.item()
                val variant = item.variant(VariantId(call.intParameter("variantId")))
                require(variant.id != DatasetVariant.defaultVariant.id) { "The original variant can't be deleted" }
                val current = item.info.currentVariantId.takeIf { it != variant.id } ?: DatasetVariant.defaultVariant.id
                item.info = item.info.copy(variants = item.info.variants - variant, currentVariantId = current, updatedAt = backend.now())
                call.respond(item.info)
            }
            post("/switch/{id}/{variantId}") {
                val item = call.item()
                item.info = item.info.copy(currentVariantId = item.variant(VariantId(call.intParameter("variantId"))).id)
                call.respond(item.info)
            }
        }
    }
}
