/*
 * Tests cover DriveItemsClient: listing and sorting drive items, creating, changing and deleting
 * them, reading files through previews, keeping variants, and the checks that DriveItemInfo makes
 * without the server. Each file is written into the JUnit temporary directory and turned into a
 * file data image through a preview. That image becomes the source of the drive items. Assertions
 * on lists filter to the items made in the test, so the order checks hold whatever else is stored.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.DriveItemsClient
import ai.garrovio.api.types.datasets.DatasetVariant
import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemCreateFromDataImageDTO
import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.table.CellView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DriveItemsTest : StandInTest() {
    /**
     * JUnit sets this directory before each test; image and the preview tests write their files
     * into it.
     */
    @TempDir
    lateinit var dir: Path
    private val drive by lazy { DriveItemsClient(http) }

    /**
     * Writes text to a file named name under dir, previews it, and returns the resulting file data
     * image.
     */
    private suspend fun image(name: String, text: String) =
        drive.createPreview(dir.resolve(name).apply { writeText(text) }.toString()).fileDataImage

    @Test
    fun `drive items are listed and looked up`() = runBlocking {
        val image = image("b.csv", "id,city\n1,Oslo\n2,Rome\n")
        val b = drive.create(DriveItemCreateFromDataImageDTO("b", image.id))
        val a = drive.create(DriveItemCreateFromDataImageDTO("a", image.id))
        val ours = setOf(a, b)
        // Sorting by name in the default direction puts a before b, although b was created first;
        // "desc" reverses the order.
        assertEquals(listOf(a, b), drive.findAll("name", null).map { it.id }.filter { it in ours })
        assertEquals(listOf(b, a), drive.findAllDescriptors("name", "desc").map { it.id }.filter { it in ours })
        // a was created last, so it heads the recent items.
        assertEquals(a, drive.findRecent().first().id)
        val table = drive.findById(b)
        assertEquals(CellView(listOf("id", "city"), listOf(listOf("1", "Oslo"), listOf("2", "Rome"))), table.cellView)
        // findById reads the full table, while findPreviewById marks its result as a preview.
        assertEquals(false to true, table.isPreview to drive.findPreviewById(b).isPreview)
        assertEquals(DriveDataImage(b, image), drive.findDataImageById(b))
    }

    @Test
    fun `a drive item is created, changed and deleted`() = runBlocking {
        val first = image("c.csv", "x\n1\n")
        // A second call with the same name and image returns the existing id instead of creating
        // another item.
        val id = drive.createIfNotExists(DriveItemCreateDTO("life", first))
        assertEquals(id, drive.createIfNotExists(DriveItemCreateDTO("life", first)))
        val other = image("d.csv", "y,z\n1,2\n")
        assertEquals(other, drive.replaceSource(id, other.id).fileDataImage)
        drive.sampleWarningNotified(id, true)
        drive.updateSettings(id, DatasetSettings(SampleSettings(5)))
        val read = drive.findById(id)
        // Both the file-size notification flag and the sample size of 5 rows are read back from
        // the item.
        assertEquals(true to 5, read.notifiedAboutFileSize to read.settings.sampleSettings?.rows)
        // Dropping the preview of the item's current source reports that the drive item is deleted
        // with it.
        assertEquals("Deleting d.csv deletes drive item life", drive.dropSourcePreview(other.id))
        val role = Role("ann", "READER")
        assertEquals(listOf(role), drive.setPermissions(id, PermissionsDelta(added = listOf(role))).roles)
        assertEquals(listOf(role), drive.getPermissions(id)?.roles)
        assertEquals("Drive item $id deleted", drive.delete(id))
        // With no sort field and no direction, findAll still lists every item, and the deleted one
        // is gone.
        assertTrue(drive.findAll(null, null).none { it.id == id })
    }

    @Test
    fun `a preview reads the file and is read again with another format`() = runBlocking {
        // With the default format, "a;b" is read as one field name, and the last line has a single
        // cell.
        val preview = drive.createPreview(dir.resolve("p.csv").apply { writeText("a;b\n1;2\n3\n") }.toString())
        assertEquals("p" to "2", preview.suggestedName to preview.rowsCount)
        assertEquals(listOf("a;b"), preview.fileDataImage.schema.fields.map { it.name })
        val refreshed = drive.refreshPreview(preview.fileDataImage.id, FileFormat(delimiter = ";"))
        assertEquals(listOf("a", "b"), refreshed.fileDataImage.schema.fields.map { it.name })
        // The short row is kept as it is and reported as an error. Data rows count from 1, so "3"
        // is row 2.
        assertEquals(CellView(listOf("a", "b"), listOf(listOf("1", "2"), listOf("3"))), refreshed.cellView)
        assertEquals(listOf("Row 2 has 1 cells, 2 expected"), refreshed.errors.toList())
    }

    @Test
    fun `variants are kept per drive item`() = runBlocking {
        val image = image("v.csv", "x\n1\n")
        val id = drive.create(DriveItemCreateFromDataImageDTO("v", image.id))
        val views = ViewsToApply(listOf("sort x"))
        // Variant 0 is the Original; the new variant takes id 1.
        val created = drive.createVariant(DriveItemCreateVariantDTO(id, "Mine", views))
        assertEquals(DatasetVariant(VariantId(1), "Mine", views), created.currentVariant)
        drive.updateVariant(DriveItemUpdateVariantDTO(id, VariantId(1), name = "Sorted"))
        val duplicated = drive.duplicateVariant(DriveItemDuplicateVariantDTO(id, VariantId(1)))
        // The duplicate gets the next id, 2, and " copy" added to the current name "Sorted".
        assertEquals(DatasetVariant(VariantId(2), "Sorted copy", views), duplicated.currentVariant)
        assertEquals("Original", drive.setCurrentVariant(id, VariantId(0)).currentVariant.name)
        val left = drive.deleteVariant(id, VariantId(1))
        // Deleting variant 1 leaves ids 0 and 2, so ids are not reused or renumbered.
        assertEquals(listOf(0, 2), left.variants.map { it.id.id })

        val dataset = left.dataset
        // The dataset keeps the image's file path and data source id, and converting it back with
        // the same image gives an equal info.
        assertEquals(image.fileLink.filePath to image.id.dataSourceId, dataset.dataSourcePath to dataset.dataSourceId)
        assertEquals(left, dataset.toDriveItemInfo(left.dataImage))
        // withId(9) sets both the drive item id and the id of its file data image to 9.
        val moved = left.withId(9)
        assertEquals(DriveItemId(9) to DataImageId(9), moved.id to (moved.dataImage as FileDataImage).id)
    }

    @Test
    fun `harmless mistakes are refused`() = runBlocking<Unit> {
        val image = image("m.csv", "x\n")
        // A DriveDataImage, one that is itself a drive item, is refused as the source of a new
        // info with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { DriveItemInfo.create(DriveDataImage(DriveItemId(1), image), null, "t") }
        val item = DriveItemInfo.create(image, null, "t")
        // Without an id, the info takes the empty drive item id and the file's name.
        assertEquals(DriveItemId.emptyDriveItemId to "m.csv", item.id to item.name)
        // Variant 5 does not exist, so both the info and its dataset refuse it.
        assertFailsWith<IllegalStateException> { item.copy(currentVariantId = VariantId(5)) }
        assertFailsWith<IllegalStateException> { item.dataset.copy(currentVariantId = VariantId(5)) }
        // Deleting an unknown id fails with this message, while reading its permissions gives
        // null.
        assertEquals("Drive item 999 not found", assertFailsWith<IllegalStateException> { drive.delete(DriveItemId(999)) }.message)
        assertNull(drive.getPermissions(DriveItemId(999)))
        // Previewing a file that was never written fails.
        assertFails { drive.createPreview(dir.resolve("none.csv").toString()) }
    }
}
