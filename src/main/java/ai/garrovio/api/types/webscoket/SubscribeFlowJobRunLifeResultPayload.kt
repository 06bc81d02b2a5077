/*
 * Wraps one JobRunDescriptor as a subscription result payload.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.api.types.JobRunDescriptor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName, not the class name, tags this type in polymorphic serialization.
 */
@Serializable
@SerialName("SubscribeFlowJobRunLifeResultPayload")
public data class SubscribeFlowJobRunLifeResultPayload(
    val data: JobRunDescriptor
) : GarrovioSubscriptionResultPayload
