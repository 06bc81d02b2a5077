/*
 * Declares the contract the graph side calls to reach the network. It covers creating, updating
 * and loading flows, querying external database metadata, managing data images and drive items
 * with their variants, table views, reports, enrichment keys, and server-side node updates and
 * external calls. One-shot operations are suspend functions that return their result. Ongoing
 * changes come as Kotlin Flow streams, keyed by flow or by node, that callers collect. The
 * interface keeps no state of its own, so which calls must come first is left to implementations.
 */
package ai.garrovio.api.clients.dataprovider

import ai.garrovio.api.types.CreateFlowResponse
import ai.garrovio.api.types.dataimage.FileDataImageInstanceState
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
import ai.garrovio.report.ReportDescriptor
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

/**
 * abstraction layer between graph and network
 */
interface DataProvider {
    /**
     * The startJobRun parameter defaults to false, so a caller must pass true explicitly to ask
     * for a job run when the flow is created.
     */
    suspend fun createFlowFromNodes(
        flowName: String,
        nodes: List<Node>,
        startJobRun: Boolean = false,
    ): CreateFlowResponse

    /**
     * Graph changes and memory changes are sent as two separate lists in one call, together with
     * the caller-supplied graphEpoch value.
     */
    suspend fun updateFlow(
        flowId: FlowId,
        graphChanges: List<TransactionChangeSet>,
        memoryChanges: List<MemoryChangeSet>,
        graphEpoch: Int
    ): UpdateFlowResponse

    /**
     * Returns nothing, so a caller learns of failure only through an exception.
     */
    suspend fun updateFlowSettings(flowId: FlowId, settings: ExactFlowSettings)

    /**
     * Returns the same type as queryFlowVersionGraph, so callers can handle the flow's graph and a
     * specific version's graph alike.
     */
    suspend fun queryFlowGraph(flowId: FlowId): FlowGraphWithMetaMemory
    suspend fun queryFlowVersionGraph(flowId: FlowId, flowVersionId: FlowVersionId) : FlowGraphWithMetaMemory

    /**
     * The result is nullable, so null is an outcome distinct from an empty list and callers must
     * handle both.
     */
    suspend fun queryExternalDbMeta(
        connectorMetaRequests: List<ConnectorMetaRequest>,
    ): List<DatabaseMetaInfo>?

    suspend fun queryExternalColumnTypes(
        connectorMetaRequests: List<ConnectorMetaRequest>,
        sampleSettings: SampleSettings,
    ): Map<ConnectorMetaRequest, ColumnTypesMeta>?

    suspend fun refreshMeta()
    /**
     * These are plain, non-suspend functions that return a Flow, so getting the stream does not
     * suspend and updates arrive only while it is collected.
     */
    fun allNodesChangedFlow(flowId: FlowId): Flow<NodeStates>
    /**
     * Unlike allNodesChangedFlow, this stream is narrowed to one node and carries that node's
     * state with its data.
     */
    fun nodeChangedFlow(flowId: FlowId, nodeId: NodeId): Flow<NodeStateWithData>

    suspend fun connectors(): List<ConnectorMeta>

    /**
     * Takes only a DataImageId, with no flow or node context.
     */
    suspend fun getDataImageMeta(dataImageId: DataImageId): FileDataImageInstanceState

    /**
     * Takes a list of node ids in one call and returns a list of RefreshDataSourceResult.
     */
    suspend fun refreshDataImage(
        flowId: FlowId,
        nodeIds: List<NodeId>,
    ): List<RefreshDataSourceResult>

    /**
     * A data image is created from a local file path and returned as a FileDataImage.
     */
    suspend fun createDataImage(filePath: String): FileDataImage

    suspend fun updateDataImage(
        dataImageId: DataImageId,
        properties: FileFormat,
    ): FileDataImage


    /**
     * Both sorting arguments are nullable and default to null, so the call can be made with no
     * arguments.
     */
    suspend fun findAllDriveItems(sortBy: String? = null, sortType: String? = null): List<DriveItemInfo>
    suspend fun driveItemById(driveItemId: DriveItemId): DriveItemTableData
    suspend fun driveItemPreviewById(driveItemId: DriveItemId): DriveItemTableData
    suspend fun driveItemImageById(driveItemId: DriveItemId): DriveDataImage
    /**
     * Returns a DriveItemId rather than full item data, so callers that need contents follow up
     * with driveItemById.
     */
    suspend fun createDriveItemIfNotExists(name: String, dataImage: DataImage): DriveItemId
    suspend fun replaceDriveItemSource(driveItemId: DriveItemId, dataImageId: DataImageId): DriveItemTableData

    /**
     * The Boolean is passed as given; this call does not return anything.
     */
    suspend fun driveItemSampleWarningNotified(driveItemId: DriveItemId, notifiedAboutFileSize: Boolean)
    suspend fun updateDriveItemSettings(driveItemId: DriveItemId, settings: DatasetSettings)
    /**
     * Each variant operation from here on returns a DriveItemInfo, so callers can take the item
     * state from the returned value.
     */
    suspend fun createDriveItemVariant(dto: DriveItemCreateVariantDTO): DriveItemInfo
    suspend fun duplicateDriveItemVariant(dto: DriveItemDuplicateVariantDTO): DriveItemInfo
    suspend fun updateDriveItemVariant(dto: DriveItemUpdateVariantDTO): DriveItemInfo
    suspend fun deleteDriveItemVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo
    suspend fun setDriveItemCurrentVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo
    
    suspend fun getDestinationNodeInfo(flowId: FlowId, nodeId: NodeId): DataDestinationInfo

    suspend fun closeFlowController(flowId: FlowId)

    fun flowGraphChangedFlow(flowId: FlowId): Flow<GraphAndMemoryChangeSet>

    /**
     * This is a suspend function that also returns a Flow<Boolean>, so the caller must both await
     * the call and then collect the stream.
     */
    suspend fun awaitInitialization(): Flow<Boolean>

    // Views API
    suspend fun getNodeTableView(flowId: FlowId, nodeId: NodeId): NodeTableView?
    suspend fun updateNodeTableView(flowId: FlowId, nodeId: NodeId, views: ViewsToApply): String

    // Report API
    suspend fun getOrCreateReport(flowId: FlowId): ReportDescriptor
    /**
     * Both position and nodeId are nullable, so either one may be omitted when adding a chart or
     * table block.
     */
    suspend fun addChartBlockToReport(flowId: FlowId, position: Int?, nodeId: NodeId?): ReportDescriptor
    suspend fun addTableBlockToReport(flowId: FlowId, position: Int?, nodeId: NodeId?): ReportDescriptor

    suspend fun getAllEnrichmentApiKeys(): List<EnrichmentApiKeyMeta>

    /**
     * The response type carries Unit, so it reports an outcome without a payload value.
     */
    suspend fun updateNodeOnServer(
        payload: DesignRunChangeNodePayload,
    ): AppApiResponse<Unit>

    /**
     * This is a suspend function that returns a stream of result payloads, which the caller
     * collects.
     */
    suspend fun runExternalCallsOnServer(
        payload: DesignRunExternalCallPayload,
    ): Flow<SubscribeDesignRunExternalCallResultPayload>
}
