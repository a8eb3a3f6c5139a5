/*
 * Polls: the kept list, loading, a new poll pushed from the socket, voting for one option, and
 * creating a poll with its anonymity and vote-visibility flags.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll

internal interface IPollController {
    val polls: List<DytePollMessage>
    suspend fun loadPolls()
    fun onNewPoll(websocketPoll: WebSocketPoll)
    suspend fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption)
    suspend fun create(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean)
}
