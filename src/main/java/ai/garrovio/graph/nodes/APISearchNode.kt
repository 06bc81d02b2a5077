package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.node.Node
import ai.garrovio.enrichment.domain.EnrichmentQueryCategory
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptorIntrospection
import ai.garrovio.enrichment.domain.provider.EnrichmentProviderDescriptor
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryParameterDescriptor
import ai.garrovio.enrichment.domain.provider.ui.UiEnrichmentOutputProperty
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A node that searches an enrichment provider. */
@Serializable
@SerialName("APISearchNode")
data class APISearchNode(
    override val nodeId: NodeId,
    val queryCategory: EnrichmentQueryCategory,
    val positionX: Int,
    val positionY: Int,
    val providerDescriptor: EnrichmentProviderDescriptor? = null,
    val queryId: String? = null,
    val maxRowsPerSearch: Int? = null,
    val searchMaxBatchSize: Int? = null,
    val providerQueryParameters: List<EnrichmentProviderQueryParameterDescriptor> = emptyList(),
    val outputProperties: List<UiEnrichmentOutputProperty> = emptyList(),
    val apiKeyDescriptor: EnrichmentApiKeyDescriptor = EnrichmentApiKeyDescriptorIntrospection.defaultValue,
) : Node
