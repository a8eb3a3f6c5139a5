package io.evbenor.core.polls

import kotlinx.serialization.Serializable

/**
 * One option of a room-node poll with its vote count and voters; every key is required.
 */
@Serializable
internal data class WebSocketPollOption(
    val text: String,
    val count: Int,
    val votes: List<Vote>,
) {
    @Serializable
    internal data class Vote(val id: String, val name: String)
}
