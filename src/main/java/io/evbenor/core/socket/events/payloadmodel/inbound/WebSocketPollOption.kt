package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * One answer of a poll with its vote count and voters; every key is required.
 */
@Serializable
internal data class WebSocketPollOption(
    val text: String,
    val count: Int,
    val votes: List<WebSocketPollVote>
)

/**
 * Both keys are required, so a vote missing either fails decoding of the whole payload.
 */
@Serializable
internal data class WebSocketPollVote(
    val id: String,
    val name: String
)
