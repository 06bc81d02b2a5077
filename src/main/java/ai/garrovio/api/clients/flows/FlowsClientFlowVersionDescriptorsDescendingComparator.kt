/*
 * Orders flow version descriptors by highest flowVersionId.id first by comparing b to a, the
 * reverse of natural order.
 */
package ai.garrovio.api.clients.flows

import ai.garrovio.api.types.FlowVersionDescriptor

import java.util.Comparator

import kotlin.comparisons.compareValues

class FlowsClientFlowVersionDescriptorsDescendingComparator : Comparator<FlowVersionDescriptor> {
        override fun compare(
                a: FlowVersionDescriptor,
                b: FlowVersionDescriptor
        ): Int {
            // For example, ids 3 and 7 give compareValues(7, 3) > 0, which places 7 before 3.
            return compareValues(b.flowVersionId.id, a.flowVersionId.id)
        }
    }
