package io.evbenor.core.polls

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll

/**
 * Polls over the socket service or the room node, whichever the meeting uses; [polls] is the
 * handler's live list.
 */
internal interface IPollsSocketHandler {
    /**
     * A live list whose contents change as polls are loaded, pushed or voted on.
     */
    val polls: List<DytePollMessage>

    /**
     * Tells which path carries polls; handlePoll serves pushes from the room node.
     */
    fun isUsingSocketService(): Boolean

    suspend fun loadPolls()

    suspend fun createPoll(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean)

    /**
     * Stores or updates a poll the room node pushed; updateUI raises the poll events.
     */
    fun handlePoll(webSocketPoll: WebSocketPoll, updateUI: Boolean)

    suspend fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption)
}
