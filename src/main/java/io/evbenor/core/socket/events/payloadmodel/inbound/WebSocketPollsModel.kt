package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Polls arrive as an object keyed by poll id; only the values are used.
 */
@Serializable
internal data class WebSocketPollsModel(
    val polls: Map<String, WebSocketPoll>? = null
) : BasePayloadModel()
