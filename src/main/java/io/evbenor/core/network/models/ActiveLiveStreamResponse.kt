/*
 * Wraps live stream data under one serialized data field.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class ActiveLiveStreamResponse(
    val data: LiveStreamData,
)
