/*
 * Walks a flow's report through ReportsClient. getOrCreateReport creates the report on the first
 * call and returns the same report on the second. Blocks are then added, and the report is copied,
 * renamed, emptied and deleted, with each result compared to a later read.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.ReportsClient
import ai.garrovio.report.ReportAddChartBlockDTO
import ai.garrovio.report.ReportAddTableBlockDTO
import ai.garrovio.report.ReportBlock
import ai.garrovio.report.ReportCopyDTO
import ai.garrovio.report.ReportGetDTO
import ai.garrovio.report.ReportGetOrCreateDTO
import ai.garrovio.report.ReportRenameDTO
import ai.garrovio.report.ReportUpdateDTO
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ReportsTest : StandInTest() {
    @Test
    fun `a flow's report gets blocks, is copied, renamed, updated and deleted`() = runBlocking {
        val reports = ReportsClient(http)
        val flowId = createFlow("Revenue")
        val report = reports.getOrCreateReport(ReportGetOrCreateDTO(flowId))
        // A second call for the same flow answers the existing report rather than a new one.
        assertEquals(report, reports.getOrCreateReport(ReportGetOrCreateDTO(flowId)))

        // A null position adds the block at the end, and the chart added at position 0 then comes
        // before the table.
        reports.addTableBlock(ReportAddTableBlockDTO(flowId, null, NodeId("a")))
        val filled = reports.addChartBlock(ReportAddChartBlockDTO(flowId, 0, NodeId("b")))
        assertEquals(listOf(ReportBlock("chart", NodeId("b")), ReportBlock("table", NodeId("a"))), filled.blocks)
        assertEquals(filled, reports.getReport(ReportGetDTO(report.id)))

        // A copy keeps the blocks of its source.
        val copy = reports.copyReport(ReportCopyDTO(report.id, "Copy"))!!
        assertEquals(filled.blocks, copy.blocks)
        assertEquals("Forecast", reports.renameReport(ReportRenameDTO(copy.id, "Forecast")).name)
        assertEquals(emptyList(), reports.update(ReportUpdateDTO(copy.id, emptyList())).blocks)
        // The first report is expected to carry its flow's name, and name descending puts Revenue
        // before Forecast.
        assertEquals(listOf("Revenue", "Forecast"), reports.allReports("name", "desc").map { it.name })

        assertEquals(copy.id, reports.deleteReport(copy.id))
        // Once deleted, the report reads as null and can no longer be copied.
        assertNull(reports.getReport(ReportGetDTO(copy.id)))
        assertNull(reports.copyReport(ReportCopyDTO(copy.id, "Again")))
    }
}
