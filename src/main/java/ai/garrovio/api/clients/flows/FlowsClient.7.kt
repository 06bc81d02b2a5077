package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.APISearchParams
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.field.SelectedField
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptorIntrospection
import ai.garrovio.enrichment.domain.provider.EnrichmentProviderDescriptor
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryParameterDescriptor
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put

class FlowsClient(
    private val client: HttpClient
) {

    suspend fun makeVersionActive(flowVersionId: String): FlowVersionId? {
        return client.put("/api/v1/flow/make-flow-version-active/$flowVersionId").body()
    }

    suspend fun createFlowFromVersion(flowVersionId: String): FlowId? {
        return client.put("/api/v1/flow/create/by-flow-version/$flowVersionId").body()
    }

    private suspend fun createFlowWithSource(
        flowName: String,
        fileDataImage: FileDataImage
    ): CreateFlowResponse? {

        val sourceNode = SourceNode(
            nodeId = ElementFactory.generateNodeId(),
            nodeName = fileDataImage.name.substringBeforeLast(".").ifEmpty { "" },
            positionX = 0,
            positionY = 264,
            selectedFields = fileDataImage.schema.fields.map { field ->
                SelectedField(
                    field = field
                )
            },
            dataImage = fileDataImage
        )

        return createFlow(
            flowName = flowName,
            nodes = listOf(sourceNode),
        )
    }

    private suspend fun createFlowWithSimpleSearch(
        flowName: String,
        searchCategory: EnrichmentQueryCategory
    ): CreateFlowResponse? {
        // OTHER_SEARCHES falls back to the default category
        val safeCategory =
            if (searchCategory == EnrichmentQueryCategory.OTHER_SEARCHES) EnrichmentQueryCategory.DEFAULT else searchCategory

        val searchNode = APISearchNode(
            queryCategory = safeCategory,
            nodeId = ElementFactory.generateNodeId(),
            positionX = 0,
            positionY = 264,
        )

        return createFlow(
            flowName = flowName,
            nodes = listOf(searchNode),
            autoGenerateOutput = true,
        )
    }

    private suspend fun createFlowWithSearchParams(
        flowName: String,
        searchParams: APISearchParams
    ): CreateFlowResponse? {
        // OTHER_SEARCHES falls back to the default category
        val safeCategory =
            if (searchParams.query.category == EnrichmentQueryCategory.OTHER_SEARCHES) EnrichmentQueryCategory.DEFAULT else searchParams.query.category

        val searchNode = APISearchNode(
            nodeId = ElementFactory.generateNodeId(),
            positionX = 0,
            positionY = 264,
            providerDescriptor = EnrichmentProviderDescriptor(providerId = searchParams.query.providerId),
            queryId = searchParams.query.id,
            maxRowsPerSearch = searchParams.query.rateLimitConfig.maxRowsPerSearch.default,
            searchMaxBatchSize = searchParams.query.previewSettings.defaultBatchSize,
            providerQueryParameters = searchParams.query.queryParameters.map {
                EnrichmentProviderQueryParameterDescriptor.fromEnrichmentQueryParameter(
                    parameter = it
                )
            },
            outputProperties = searchParams.query.outputProperties.map { property ->
                property.withAttributes(searchParams.selectedAttributes)
            },
            apiKeyDescriptor = searchParams.apiKey?.let {
                EnrichmentApiKeyDescriptor(id = it.id, name = it.name)
            } ?: EnrichmentApiKeyDescriptorIntrospection.defaultValue,
            queryCategory = safeCategory,
        )

        return createFlow(
            flowName = flowName,
            nodes = listOf(searchNode),
            autoGenerateOutput = true,
        )
    }
}
