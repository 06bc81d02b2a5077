/*
 * Turns each raw node state update into a pair of the node state and decoded table data, and sends
 * that pair to the downstream collector. When raw data is present, the columns come from the
 * client's table data cache for this node. If that lookup fails, an empty column list is used so
 * the update is still delivered. A cached-column failure marked as retryable also sends a
 * websocket request asking the server to reset this node's cached table data.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.webscoket.ResetTableDataCache
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequest
import ai.garrovio.api.types.webscoket.WebsocketClientMessages
import ai.garrovio.core.table.TableData
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.coroutines.flow.FlowCollector

internal class NodeChangedTableDataCollector(
        private val downstream: FlowCollector<Pair<NodeState, TableData?>>,
        private val client: FlowsClient,
        private val nodeId: NodeId,
        private val flowId: FlowId,
    ) : FlowCollector<NodeStateWithDataRaw> {

        override suspend fun emit(value: NodeStateWithDataRaw) {
            // When data is null, downstream gets the state paired with null, and no logging, cache
            // lookup or conversion happens.
            val (nodeState, data) = value


            downstream.emit(
                    nodeState to
                            if (data == null) {
                                null
                            } else {
                                FlowsClient.logger.debug(
                                    FlowsClientNodeChangedFlowRawDataMessage(
                                        nodeState,
                                    )
                                )

                                val columns =
                                    try {
                                        client.tableDataClientCacheState.getColumns(nodeId, data)
                                    } catch (e: CachedColumnException) {
                                        FlowsClient.logger.error(FlowsClientNodeChangedFlowCachedColumnMessage(e))
                                        // Only a retryable failure sends the reset request, and it
                                        // goes out before this update falls back to no columns.
                                        if (e.retry) {
                                            // Ask the server to reset the cached table data of this node
                                            client.garrovioWebsocketClient.sendRequest(
                                                GarrovioWebsocketRequest(
                                                    WebsocketClientMessages.WS_MESSAGE,
                                                    ResetTableDataCache(
                                                        flowId,
                                                        nodeId,
                                                    )
                                                )
                                            )
                                        }
                                        listOf()
                                    } catch (e: Exception) {
                                        FlowsClient.logger.error(e, FlowsClientNodeChangedFlowColumnsErrorMessage(e))
                                        listOf()
                                    }

                                // Conversion runs even when columns is the empty fallback list.
                                TableData.convertTableDataRaw(data, columns)
                            }
                )
        }
    }
