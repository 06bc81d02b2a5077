/*
 * Serializable result of a flow update in which the graph declaration and the memory are each
 * optional, with null meaning that part is absent; the declaration is converted through
 * GraphDeclarationSerializer.
 */
package ai.garrovio.api.types.flow

import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declarations.GraphDeclarationSerializer
import ai.garrovio.graph.flow.GraphMetaMemory
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFlowResponse(
    @Serializable(with = GraphDeclarationSerializer::class)
    val graphDeclaration: GraphDeclaration?,
    val graphMemory: GraphMetaMemory?,
) {
    
    /**
     * Both flags are fixed when the object is built; check them before the nonNull getters, which
     * throw IllegalArgumentException when their part is null.
     */
    val isGraphChanges = graphDeclaration != null
    val isMemoryChanges = graphMemory != null
    
    val nonNullGraphDeclaration
        get() = graphDeclaration ?: throw IllegalArgumentException("Graph declaration not set")
    
    val nonNullGraphMemory
        get() = graphMemory ?: throw IllegalArgumentException("Graph memory not set")
    
    companion object
}
