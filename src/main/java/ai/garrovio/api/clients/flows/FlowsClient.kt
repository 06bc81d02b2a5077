/*
 * Wraps a Ktor HttpClient and a GarrovioWebsocketClient to reach the `/api/v1/flow` endpoints.
 * Most methods send one request and decode the response body into the declared type; only
 * getPermissions and getNodeTableViews catch exceptions and return null. The three subscription
 * methods send a request payload through the websocket client and wrap the resulting Flow in
 * mapping flows. createFlowWithParams routes to private builders, each of which assembles a single
 * SourceNode or APISearchNode and hands it to createFlow, so every creation path ends in the same
 * `POST /api/v1/flow/create`.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.APISearchParams
import ai.garrovio.api.types.CreateFlowDto
import ai.garrovio.api.types.CreateFlowParams
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.api.types.ExportFlow
import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.api.types.FlowImportResult
import ai.garrovio.api.types.FlowRenameRequest
import ai.garrovio.api.types.FlowVersionDescriptor
import ai.garrovio.api.types.ImportFlow
import ai.garrovio.api.types.UpdateTableViews
import ai.garrovio.api.types.flow.UpdateFlowRequestPayload
import ai.garrovio.api.types.flow.UpdateFlowResponse
import ai.garrovio.api.types.flow.UpdateFlowSettingsRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeResultPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeResultPayload
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeResultPayload
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.introspection.field.SelectedField
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptorIntrospection
import ai.garrovio.enrichment.domain.provider.EnrichmentProviderDescriptor
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryParameterDescriptor
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.base.NodeStateWithData
import ai.garrovio.graph.nodes.base.NodeStates
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

/**
 * Client for the flow API: creates, copies and deletes flows.
 */
class FlowsClient(
    private val client: HttpClient,
    internal val garrovioWebsocketClient: GarrovioWebsocketClient
) {

    /**
     * Logger shared by the class and reachable from inside the module because the companion is
     * internal.
     */
    internal companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Each sort argument becomes a query parameter only when it is non-null, so passing null
     * leaves it out of the URL instead of sending an empty value.
     */
    suspend fun allFlows(sortBy: String?, sortType: String?): List<FlowDescriptor> {
        return client.request("/api/v1/flow") {
            sortBy?.let { parameter("sortBy", it) }
            sortType?.let { parameter("sortType", it) }
            method = HttpMethod.Get
        }.body<List<FlowDescriptor>>()
    }

    suspend fun recentFlows(): List<FlowDescriptor> =
        client.request("/api/v1/flow/recent") {
            method = HttpMethod.Get
        }.body<List<FlowDescriptor>>()

    /**
     * The list is re-sorted on the client with
     * FlowsClientFlowVersionDescriptorsDescendingComparator, so callers get that comparator's
     * order whatever order the server sent.
     */
    suspend fun flowVersionDescriptors(flowId: String): List<FlowVersionDescriptor> {
        // Returned in descending order
        return client.request("/api/v1/flow/version-descriptors/$flowId") {
            method = HttpMethod.Get
        }.body<List<FlowVersionDescriptor>>()
            .sortedWith(FlowsClientFlowVersionDescriptorsDescendingComparator())

    }

    /**
     * Each FlowsClient instance creates its own cache state, and code elsewhere in the module
     * reads it through this internal property.
     */
    internal val tableDataClientCacheState = TableDataClientCacheState()

  /**
   * Graph changes, memory changes and the epoch travel together in one UpdateFlowRequestPayload.
   * The epoch is passed through unchanged, and the reply is decoded as UpdateFlowResponse.
   */
  suspend fun updateFlow(
    flowId: FlowId,
    graphChanges: List<TransactionChangeSet>,
    memoryChanges: List<MemoryChangeSet>,
    epoch: Int,
  ): UpdateFlowResponse {
    val response = client.post("/api/v1/flow/$flowId") {
      setBody(
        UpdateFlowRequestPayload(
          flowId,
          graphChanges,
          memoryChanges,
          epoch,
        )
      )
    }
    return response.body()
  }

  /**
   * The response is never read, so nothing from the server's reply reaches the caller; the
   * function returns Unit.
   */
  suspend fun updateFlowSettings(
    flowId: FlowId,
    settings: ExactFlowSettings,
  ) {
    client.post("/api/v1/flow/update-settings/$flowId") {
      setBody(
        UpdateFlowSettingsRequestPayload(settings)
      )
    }
  }

  /**
   * The reply body is decoded as a nullable String and returned as is.
   */
  suspend fun renameFlow(
    flowId: String,
    flowName: String,
  ): String? {
    return client.post("/api/v1/flow/update-name/$flowId") {
      setBody(FlowRenameRequest(flowName))
    }.body<String?>()
  }

    /**
     * Any exception from the request or from decoding is turned into null, so a caller cannot tell
     * a failed call from a null permissions body.
     */
    suspend fun getPermissions(flowId: String): UiPermissions? {
        return try {
            client.get {
                url("/api/v1/flow/permissions/$flowId")
            }.body<UiPermissions?>()
        } catch (e: Exception) {
            null // Return null on any error
        }
    }

    /**
     * Unlike getPermissions, this method has no try/catch, so request and decoding errors reach
     * the caller.
     */
    suspend fun setPermissions(flowId: String, permissionsDelta: PermissionsDelta): UiPermissions {
        return client.post {
            url("/api/v1/flow/permissions/$flowId")
            setBody(permissionsDelta)
        }.body()
    }

    /**
     * The `POST /api/v1/flow/create`.
     */
    public suspend fun createFlow(
        flowName: String,
        nodes: List<Node> = emptyList(),
        isDraftNodes: Boolean = false,
        generateNewNameIfExist: Boolean = false,
        startJobRun: Boolean = false,
        autoGenerateOutput: Boolean = false,
    ): CreateFlowResponse = client.post("/api/v1/flow/create") {
        // The startJobRun argument is sent as the DTO field startJobRunAndDeleteFlowAfter. The
        // other flags keep their names, and every flag defaults to false.
        setBody(
            CreateFlowDto(
                name = flowName,
                nodes = nodes,
                isDraftNodes = isDraftNodes,
                generateNewNameIfExist = generateNewNameIfExist,
                startJobRunAndDeleteFlowAfter = startJobRun,
                autoGenerateOutput = autoGenerateOutput,
            ),
        )
    }.body<CreateFlowResponse>()

    /**
     * The `POST /api/v1/flow/copy/{flowId}`.
     */
    public suspend fun copyFlow(flowId: String): FlowId = client.post("/api/v1/flow/copy/$flowId") {}.body<FlowId>()

    /**
     * The `DELETE /api/v1/flow/{flowId}`.
     */
    public suspend fun deleteFlow(flowId: String): FlowId = client.delete("/api/v1/flow/$flowId") {}.body<FlowId>()

    /**
     * import a flow by body
     */
    suspend fun importFlow(name: String, data: String): FlowImportResult? {
        // The raw flow data goes into the same ImportFlow slot that importFlowFromPath uses for a
        // path. Only the endpoint decides how that string is read.
        val response = client.post("/api/v1/flow/import") {
            setBody(ImportFlow(name, data))
        }
        return response.body<FlowImportResult?>()
    }

    /**
     * import a flow by file path
     */
    suspend fun importFlowFromPath(name: String, path: String): FlowImportResult? {
        // A file path is sent in the ImportFlow field that importFlow fills with data, and the
        // server path `/import/file-path` marks the difference.
        val response = client.post("/api/v1/flow/import/file-path") {
            setBody(ImportFlow(name, path))
        }
        return response.body<FlowImportResult?>()
    }

    /**
     * export a flow
     */
    suspend fun exportFlow(flowId: String, report: ReportDescriptor? = null): String? {
        // The export is a POST, not a GET. The string id is wrapped in FlowId, and the optional
        // report is sent as null when it is omitted.
        val response = client.post("/api/v1/flow/export") {
            setBody(ExportFlow(FlowId(flowId), report))
        }
        return response.body<String?>()
    }

    /**
     * GET with an empty configuration block; the body is decoded as a nullable String.
     */
    public suspend fun exportFlowAsDbt(flowId: String): String? {
        return client.get("/api/v1/flow/export/dbt/$flowId") {}.body<String?>()
    }

    /**
     * Same as exportFlowAsDbt but on the `/dbt/git/` path.
     */
    public suspend fun exportFlowAsDbtToGit(flowId: String): String? {
        return client.get("/api/v1/flow/export/dbt/git/$flowId") {}.body<String?>()
    }

    /**
     * This is not a suspend function: it builds the request payload and returns the subscription
     * Flow wrapped in AllNodesChangedFlowMap to map results to NodeStates.
     */
    public fun allNodesChangedFlow(flowId: FlowId): Flow<NodeStates> {
        val request = SubscribeAllNodesStateChangeRequestPayload(
            flowId = flowId,
        )
        return AllNodesChangedFlowMap(garrovioWebsocketClient.subscribe<SubscribeAllNodesStateChangeResultPayload>(request))
    }

    public fun nodeChangedFlow(
        flowId: FlowId,
        nodeId: NodeId,
    ): Flow<NodeStateWithData> {
        val request = SubscribeNodeStateChangeRequestPayload(
            flowId = flowId,
            nodeId = nodeId,
        )
        // The wrappers run from the inside out. The websocket results have nulls dropped by
        // filterNotNull, pass through NodeChangedDataFlow, and go to NodeChangedPairFlow along
        // with this client, the node id and the flow id. NodeStateWithDataFlow then produces the
        // final values.
        return NodeStateWithDataFlow(NodeChangedPairFlow(NodeChangedDataFlow(garrovioWebsocketClient.subscribe<SubscribeNodeStateChangeResultPayload>(request).filterNotNull()), this, nodeId, flowId))
    }

    public fun flowGraphChangedFlow(
        flowId: FlowId,
    ): Flow<GraphAndMemoryChangeSet> {
        val request = SubscribeFlowGraphChangeRequestPayload(
            flowId = flowId,
        )
        // Like allNodesChangedFlow, but the websocket results are wrapped in
        // FlowGraphChangedFlowMap to yield GraphAndMemoryChangeSet values.
        return FlowGraphChangedFlowMap(garrovioWebsocketClient.subscribe<SubscribeFlowGraphChangeResultPayload>(request))
    }

    /**
     * PUT with no request body; the reply is decoded as a nullable FlowVersionId.
     */
    suspend fun makeVersionActive(flowVersionId: String): FlowVersionId? {
        return client.put("/api/v1/flow/make-flow-version-active/$flowVersionId").body()
    }

    /**
     * PUT with no request body; the reply is decoded as a nullable FlowId of the newly created
     * flow.
     */
    suspend fun createFlowFromVersion(flowVersionId: String): FlowId? {
        return client.put("/api/v1/flow/create/by-flow-version/$flowVersionId").body()
    }

    private suspend fun createFlowWithSource(
        flowName: String,
        fileDataImage: FileDataImage
    ): CreateFlowResponse? {

        // The node name is the file name cut at its last dot, so "sales.2024.csv" becomes
        // "sales.2024" and a name without a dot stays whole. Every schema field is selected, and
        // the node is placed at (0, 264).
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

        // The simple search node gets only a category, a fresh id and a position. Other settings
        // are left to APISearchNode's defaults, and autoGenerateOutput is turned on at creation.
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

        // Settings are copied from the chosen query: the rate-limit default becomes
        // maxRowsPerSearch and the preview default batch size becomes searchMaxBatchSize. Each
        // output property is tagged with the selected attributes. When apiKey is null, the
        // introspection default key descriptor is used.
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

    /**
     * The branches are checked in a fixed order: null params first, then fileDataImage, then
     * searchCategory, then apiSearchParams. If params carries both a fileDataImage and a
     * searchCategory, only a source flow is created. Non-null params with all three fields null
     * returns null and sends no request.
     */
    suspend fun createFlowWithParams(flowName: String, params: CreateFlowParams?): CreateFlowResponse? =
        when {
            params == null -> {
                this.createFlow(flowName)
            }
            params.fileDataImage != null -> {
                this.createFlowWithSource(flowName, params.fileDataImage)
            }
            params.searchCategory != null -> {
                this.createFlowWithSimpleSearch(flowName, params.searchCategory)
            }
            params.apiSearchParams != null -> {
                this.createFlowWithSearchParams(flowName, params.apiSearchParams)
            }
            else -> null
        }

    /**
     * Any exception is turned into null, the same as in getPermissions, so a missing view and a
     * failed call look identical to the caller.
     */
    suspend fun getNodeTableViews(flowId: FlowId, nodeId: NodeId): NodeTableView? =
        try {
            val response = this.client.get("/api/v1/flow/node-table-view/$flowId/$nodeId")
            response.body<NodeTableView?>()
        } catch (e: Exception) {
            null
        }

    suspend fun updateNodeTableViews(
        flowId: FlowId,
        nodeId: NodeId,
        views: ViewsToApply
    ): String? {
        // Here the flow and node ids travel in the request body, while getNodeTableViews puts them
        // in the URL path.
        val response = client.post("/api/v1/flow/node-table-view") {
            setBody(
                UpdateTableViews(
                    flowId = flowId,
                    nodeId = nodeId,
                    views = views
                )
            )
        }
        return response.body<String?>()
    }

}
