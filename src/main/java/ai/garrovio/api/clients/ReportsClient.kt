/*
 * Wraps a Ktor HttpClient in suspend functions that each make one request to an /api/v1/reports
 * endpoint. Each function either sends its DTO as the request body or puts values into the URL,
 * then deserializes the response body into its declared return type. Paths are relative, so the
 * injected client must supply the base URL and a serializer for the DTO bodies. The class holds no
 * state beyond that client.
 */
package ai.garrovio.api.clients

import ai.garrovio.report.ReportAddChartBlockDTO
import ai.garrovio.report.ReportAddTableBlockDTO
import ai.garrovio.report.ReportCopyDTO
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.report.ReportGetDTO
import ai.garrovio.report.ReportGetOrCreateDTO
import ai.garrovio.report.ReportMeta
import ai.garrovio.report.ReportRenameDTO
import ai.garrovio.report.ReportUpdateDTO
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class ReportsClient(
    private val client: HttpClient
) {
    suspend fun allReports(sortBy: String?, sortType: String?): List<ReportMeta> {
        return client.get("/api/v1/reports") {
            // A null sort value is left out of the query string, so sortBy "name" with sortType
            // null gives ?sortBy=name.
            sortBy?.also { parameter("sortBy", it) }
            sortType?.also { parameter("sortType", it) }
        }.body<List<ReportMeta>>()
    }

    suspend fun getOrCreateReport(dto: ReportGetOrCreateDTO): ReportDescriptor {
        return client.post("/api/v1/reports/get-or-put") {
            setBody(dto)
        }.body<ReportDescriptor>()
    }

    /**
     * Fetching a report uses POST with a body, and the nullable body type lets the result come
     * back as null.
     */
    suspend fun getReport(dto: ReportGetDTO): ReportDescriptor? {
        return client.post("/api/v1/reports") {
            setBody(dto)
        }.body<ReportDescriptor?>()
    }

    suspend fun deleteReport(reportId: String): String {
        // The id goes into the path as given, and the response body is returned as a plain String.
        return client.delete("/api/v1/reports/$reportId").body<String>()
    }

    suspend fun copyReport(dto: ReportCopyDTO): ReportDescriptor? {
        return client.post("/api/v1/reports/copy") {
            setBody(dto)
        }.body<ReportDescriptor?>()
    }

    suspend fun renameReport(dto: ReportRenameDTO): ReportDescriptor {
        return client.post("/api/v1/reports/rename") {
            setBody(dto)
        }.body<ReportDescriptor>()
    }

    suspend fun addChartBlock(dto: ReportAddChartBlockDTO): ReportDescriptor {
        return client.post("/api/v1/reports/block/add/chart") {
            setBody(dto)
        }.body<ReportDescriptor>()
    }

    suspend fun addTableBlock(dto: ReportAddTableBlockDTO): ReportDescriptor {
        return client.post("/api/v1/reports/block/add/table") {
            setBody(dto)
        }.body<ReportDescriptor>()
    }

    suspend fun update(dto: ReportUpdateDTO): ReportDescriptor {
        // Update is the only write here that uses PUT; the others use POST or DELETE.
        return client.put("/api/v1/reports/update") {
            setBody(dto)
        }.body<ReportDescriptor>()
    }
}
