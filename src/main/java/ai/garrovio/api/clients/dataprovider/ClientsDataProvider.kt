/*
 * Implements DataProvider by forwarding each call to one of ten injected network clients: flows,
 * design runs, connectors, connector metadata, data images, drive items, runtime job runs,
 * reports, enrichment keys or the websocket. Most members pass their arguments through and return
 * the client's result as is. A few wrap arguments into request DTOs, turn a null answer into an
 * empty string, or drop null websocket messages. The class holds no state beyond the client
 * references. The members that return a Flow hand back the client's Flow without collecting it.
 */
package ai.garrovio.api.clients.dataprovider

import ai.garrovio.api.clients.DataImagesClient
import ai.garrovio.api.clients.DesignRunsClient
import ai.garrovio.api.clients.DriveItemsClient
import ai.garrovio.api.clients.EnrichmentKeysClient
import ai.garrovio.api.clients.ReportsClient
import ai.garrovio.api.clients.RuntimeJobRunsClient
import ai.garrovio.api.clients.connectors.ConnectorsClient
import ai.garrovio.api.clients.connectors.ConnectorsMetaClient
import ai.garrovio.api.clients.flows.FlowsClient
import ai.garrovio.api.clients.websocket.GarrovioWebsocketClient
import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.api.types.dataimage.FileDataImageInstanceState
import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemTableData
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.api.types.flow.UpdateFlowResponse
import ai.garrovio.api.types.webscoket.DesignRunExternalCallPayload
import ai.garrovio.api.types.webscoket.SubscribeDesignRunExternalCallResultPayload
import ai.garrovio.core.api.database.ColumnTypesMeta
import ai.garrovio.core.api.database.DatabaseMetaInfo
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.views.NodeTableView
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyMeta
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.MemoryChangeSet
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.flow.FlowGraphWithMetaMemory
import ai.garrovio.graph.nodes.base.NodeStateWithData
import ai.garrovio.graph.nodes.base.NodeStates
import ai.garrovio.report.ReportAddChartBlockDTO
import ai.garrovio.report.ReportAddTableBlockDTO
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.report.ReportGetOrCreateDTO
import ai.garrovio.types.api.DataDestinationInfo
import ai.garrovio.types.api.data.AppApiResponse
import ai.garrovio.types.api.sources.RefreshDataSourceResult
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.DesignRunChangeNodePayload
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.dataset.DatasetSettings
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.VariantId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

/**
 * [DataProvider] over the network: each member calls the client that does that work.
 */
class ClientsDataProvider(
    private val flowsClient: FlowsClient,
    private val designRunsClient: DesignRunsClient,
    private val connectorsClient: ConnectorsClient,
    private val connectorsMetaClient: ConnectorsMetaClient,
    private val dataImagesClient: DataImagesClient,
    private val driveItemsClient: DriveItemsClient,
    private val runtimeJobRunsClient: RuntimeJobRunsClient,
    private val reportsClient: ReportsClient,
    private val enrichmentKeysClient: EnrichmentKeysClient,
    private val garrovioWebsocketClient: GarrovioWebsocketClient,
) : DataProvider {
    /**
     * Builds a flow from nodes the caller already has, and passes startJobRun on to the flows
     * client.
     */
    override suspend fun createFlowFromNodes(flowName: String, nodes: List<Node>, startJobRun: Boolean): CreateFlowResponse =
        flowsClient.createFlow(flowName = flowName, nodes = nodes, startJobRun = startJobRun)

    /**
     * Sends graph and memory change sets for flowId in one call. graphEpoch goes to the client as
     * a positional argument, so the argument order here must match the client's.
     */
    override suspend fun updateFlow(
        flowId: FlowId,
        graphChanges: List<TransactionChangeSet>,
        memoryChanges: List<MemoryChangeSet>,
        graphEpoch: Int,
    ): UpdateFlowResponse = flowsClient.updateFlow(flowId, graphChanges, memoryChanges, graphEpoch)

    /**
     * The return type is inferred from the flows client's updateFlowSettings, so it follows any
     * change there.
     */
    override suspend fun updateFlowSettings(flowId: FlowId, settings: ExactFlowSettings) =
        flowsClient.updateFlowSettings(flowId, settings)

    /**
     * The graph is read through the design-runs client, not the flows client that applies updates.
     */
    override suspend fun queryFlowGraph(flowId: FlowId): FlowGraphWithMetaMemory = designRunsClient.flowGraph(flowId)

    /**
     * Like queryFlowGraph, but for the version of the flow named by flowVersionId.
     */
    override suspend fun queryFlowVersionGraph(flowId: FlowId, flowVersionId: FlowVersionId): FlowGraphWithMetaMemory =
        designRunsClient.flowVersionGraph(flowId, flowVersionId)

    /**
     * A null result from the connector metadata client is passed through as null; it does not
     * become an empty list.
     */
    override suspend fun queryExternalDbMeta(connectorMetaRequests: List<ConnectorMetaRequest>): List<DatabaseMetaInfo>? =
        connectorsMetaClient.dbMetaOnDemand(connectorMetaRequests)

    /**
     * sampleSettings goes along with the requests. The answer is a map keyed by request, and null
     * is passed through.
     */
    override suspend fun queryExternalColumnTypes(
        connectorMetaRequests: List<ConnectorMetaRequest>,
        sampleSettings: SampleSettings,
    ): Map<ConnectorMetaRequest, ColumnTypesMeta>? = connectorsMetaClient.columnTypesOnDemand(connectorMetaRequests, sampleSettings)

    /**
     * The return type is inferred from the client's refreshMeta.
     */
    override suspend fun refreshMeta() = connectorsMetaClient.refreshMeta()

    /**
     * Not suspending: it only returns the flows client's Flow, which the caller must collect.
     */
    override fun allNodesChangedFlow(flowId: FlowId): Flow<NodeStates> = flowsClient.allNodesChangedFlow(flowId)

    /**
     * Like allNodesChangedFlow, but for the single node nodeId; each element carries a node state
     * with its data.
     */
    override fun nodeChangedFlow(flowId: FlowId, nodeId: NodeId): Flow<NodeStateWithData> =
        flowsClient.nodeChangedFlow(flowId, nodeId)

    /**
     * Uses the connectors client; external database metadata goes through connectorsMetaClient
     * instead.
     */
    override suspend fun connectors(): List<ConnectorMeta> = connectorsClient.connectors()

    override suspend fun getDataImageMeta(dataImageId: DataImageId): FileDataImageInstanceState =
        dataImagesClient.getDataImageMeta(dataImageId)

    override suspend fun refreshDataImage(flowId: FlowId, nodeIds: List<NodeId>): List<RefreshDataSourceResult> =
        dataImagesClient.refreshDataImage(flowId, nodeIds)

    /**
     * filePath is passed as is. The result is typed as the concrete FileDataImage, not the
     * DataImage interface.
     */
    override suspend fun createDataImage(filePath: String): FileDataImage = dataImagesClient.createDataImage(filePath)

    /**
     * properties is a FileFormat, so it carries the data source type and the delimiter.
     */
    override suspend fun updateDataImage(dataImageId: DataImageId, properties: FileFormat): FileDataImage =
        dataImagesClient.updateDataImage(dataImageId, properties)

    /**
     * A null sortBy or sortType is forwarded as null.
     */
    override suspend fun findAllDriveItems(sortBy: String?, sortType: String?): List<DriveItemInfo> =
        driveItemsClient.findAll(sortBy, sortType)

    /**
     * Asks the client for the full lookup; driveItemPreviewById uses the preview lookup, and both
     * return DriveItemTableData.
     */
    override suspend fun driveItemById(driveItemId: DriveItemId): DriveItemTableData = driveItemsClient.findById(driveItemId)

    override suspend fun driveItemPreviewById(driveItemId: DriveItemId): DriveItemTableData =
        driveItemsClient.findPreviewById(driveItemId)

    /**
     * A DriveDataImage pairs the drive item id with an inner DataImage and takes its name from
     * that inner image.
     */
    override suspend fun driveItemImageById(driveItemId: DriveItemId): DriveDataImage =
        driveItemsClient.findDataImageById(driveItemId)

    /**
     * Wraps name and dataImage in a DriveItemCreateDTO and returns only the DriveItemId the client
     * answers with.
     */
    override suspend fun createDriveItemIfNotExists(name: String, dataImage: DataImage): DriveItemId =
        driveItemsClient.createIfNotExists(DriveItemCreateDTO(name = name, dataImage = dataImage))

    /**
     * Points the drive item at the data image dataImageId and returns the table data the client
     * sends back.
     */
    override suspend fun replaceDriveItemSource(driveItemId: DriveItemId, dataImageId: DataImageId): DriveItemTableData =
        driveItemsClient.replaceSource(driveItemId, dataImageId)

    /**
     * Forwards the notifiedAboutFileSize flag; the return type is inferred from the client.
     */
    override suspend fun driveItemSampleWarningNotified(driveItemId: DriveItemId, notifiedAboutFileSize: Boolean) =
        driveItemsClient.sampleWarningNotified(driveItemId, notifiedAboutFileSize)

    /**
     * The return type is inferred from the client's updateSettings.
     */
    override suspend fun updateDriveItemSettings(driveItemId: DriveItemId, settings: DatasetSettings) =
        driveItemsClient.updateSettings(driveItemId, settings)

    /**
     * The create, duplicate and update variant calls each pass their DTO straight to the client
     * and return its DriveItemInfo.
     */
    override suspend fun createDriveItemVariant(dto: DriveItemCreateVariantDTO): DriveItemInfo = driveItemsClient.createVariant(dto)

    override suspend fun duplicateDriveItemVariant(dto: DriveItemDuplicateVariantDTO): DriveItemInfo =
        driveItemsClient.duplicateVariant(dto)

    override suspend fun updateDriveItemVariant(dto: DriveItemUpdateVariantDTO): DriveItemInfo = driveItemsClient.updateVariant(dto)

    /**
     * Unlike the three DTO-based variant calls, delete and set-current take the drive item id and
     * the variant id directly.
     */
    override suspend fun deleteDriveItemVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo =
        driveItemsClient.deleteVariant(driveItemId, variantId)

    override suspend fun setDriveItemCurrentVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo =
        driveItemsClient.setCurrentVariant(driveItemId, variantId)

    /**
     * Reads the node's data destination info from the runtime job runs client.
     */
    override suspend fun getDestinationNodeInfo(flowId: FlowId, nodeId: NodeId): DataDestinationInfo =
        runtimeJobRunsClient.getDataDestinationInfo(flowId, nodeId)

    /**
     * Closing a flow controller maps to the design-runs client's closeJobRunContainer for the
     * flow; the return type is inferred.
     */
    override suspend fun closeFlowController(flowId: FlowId) = designRunsClient.closeJobRunContainer(flowId)

    /**
     * The example program waits on this flow with first() to see one graph and memory change set.
     */
    override fun flowGraphChangedFlow(flowId: FlowId): Flow<GraphAndMemoryChangeSet> = flowsClient.flowGraphChangedFlow(flowId)

    /**
     * A suspending call that returns a Flow of Boolean from the websocket client, passing "Data
     * provider" as the label.
     */
    override suspend fun awaitInitialization(): Flow<Boolean> = garrovioWebsocketClient.awaitInitialization("Data provider")

    /**
     * A null from the client is passed through.
     */
    override suspend fun getNodeTableView(flowId: FlowId, nodeId: NodeId): NodeTableView? =
        flowsClient.getNodeTableViews(flowId, nodeId)

    /**
     * orEmpty turns a null answer from the client into an empty string, so callers get "" rather
     * than null.
     */
    override suspend fun updateNodeTableView(flowId: FlowId, nodeId: NodeId, views: ViewsToApply): String =
        flowsClient.updateNodeTableViews(flowId, nodeId, views).orEmpty()

    /**
     * Wraps flowId in a ReportGetOrCreateDTO; the returned descriptor lists the report's blocks.
     */
    override suspend fun getOrCreateReport(flowId: FlowId): ReportDescriptor =
        reportsClient.getOrCreateReport(ReportGetOrCreateDTO(flowId))

    /**
     * position and nodeId may be null. The DTO's doc says a null position means the end of the
     * report.
     */
    override suspend fun addChartBlockToReport(flowId: FlowId, position: Int?, nodeId: NodeId?): ReportDescriptor =
        reportsClient.addChartBlock(ReportAddChartBlockDTO(flowId, position, nodeId))

    /**
     * Same as addChartBlockToReport, but adds a table block through ReportAddTableBlockDTO.
     */
    override suspend fun addTableBlockToReport(flowId: FlowId, position: Int?, nodeId: NodeId?): ReportDescriptor =
        reportsClient.addTableBlock(ReportAddTableBlockDTO(flowId, position, nodeId))

    /**
     * In each returned key, isPaid marks a key that comes with a subscription rather than the
     * user's own.
     */
    override suspend fun getAllEnrichmentApiKeys(): List<EnrichmentApiKeyMeta> = enrichmentKeysClient.allEnrichmentKeys()

    /**
     * The result is an AppApiResponse, holding either a result or an error string.
     */
    override suspend fun updateNodeOnServer(payload: DesignRunChangeNodePayload): AppApiResponse<Unit> =
        designRunsClient.updateNodeOnServer(payload)

    /**
     * Subscribes on the websocket with payload, typed as
     * SubscribeDesignRunExternalCallResultPayload. filterNotNull drops null elements so the
     * returned Flow has a non-null element type.
     */
    override suspend fun runExternalCallsOnServer(
        payload: DesignRunExternalCallPayload,
    ): Flow<SubscribeDesignRunExternalCallResultPayload> =
        garrovioWebsocketClient.subscribe<SubscribeDesignRunExternalCallResultPayload>(payload).filterNotNull()
}
