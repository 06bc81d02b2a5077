/*
 * Wraps one JobRunDescriptor as the subscription result for a job-run state-change subscription.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.api.types.JobRunDescriptor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A distinct SerialName tells it apart from the same-shaped flow result payload.
 */
@Serializable
@SerialName("SubscribeJobRunStateChangeResultPayload")
public data class SubscribeJobRunStateChangeResultPayload(
    val data: JobRunDescriptor
) : GarrovioSubscriptionResultPayload
