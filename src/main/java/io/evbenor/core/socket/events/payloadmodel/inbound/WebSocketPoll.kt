/*
 * Serializable record of an inbound socket poll: question, options, creator, and anonymity and
 * hidden-vote flags.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketPoll(
    val id: String,
    val options: List<WebSocketPollOption>,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String
)
