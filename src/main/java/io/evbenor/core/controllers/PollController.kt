/*
 * Gates poll actions on the user's preset permissions and then passes them to PollsSocketHandler,
 * which holds the poll list and does the socket work. Loading, listing, voting, creating and
 * incoming new polls all go to that handler, and this controller adds only the checks. init must
 * run before poll is read.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.polls.PollsSocketHandler
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll

internal class PollController(

    controllerContainer: IControllerContainer,
    private val pollsSocketHandler: PollsSocketHandler
) : BaseController(controllerContainer), IPollController {
    /**
     * lateinit, so reading it before init() has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var poll: DytePoll

    override fun init() {
        poll = DytePoll(controllerContainer)
    }

    override suspend fun loadPolls() {
        pollsSocketHandler.loadPolls()
    }

    override val polls: List<DytePollMessage>
        get() = pollsSocketHandler.polls


    /**
     * When new poll created, then receiving poll from socket.
     */
    override fun onNewPoll(websocketPoll: WebSocketPoll) {
            // Passes addToEvent as true for socket-pushed polls.
            handleSocketPoll(websocketPoll, true)
    }

    override suspend fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption) {
        // Without vote permission the call returns silently and raises no error or event.
        if (!controllerContainer.presetController.canVoteOnPoll()
        ) return
        pollsSocketHandler.vote(dytePollMessage,dytePollOption)
    }

    override suspend fun create(
        question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean
    ) {
        if (!controllerContainer.presetController.canCreatePoll()) return
        if (question.isEmpty()) return
        // A null or empty list returns early. Only non-empty option strings count: ["Yes", "",
        // "No"] leaves two and passes, while ["Yes", ""] leaves one and returns.
        if (!options.isNullOrEmpty()) {
            val nonEmptyOptions = options.filter { it.isNotEmpty() }
            if (nonEmptyOptions.size < 2) return
        } else return
        if (!controllerContainer.presetController.canCreatePoll()) return
        // Filters again so empty option strings never reach the handler. The question is only
        // checked for being empty, so a whitespace-only question still passes.
        pollsSocketHandler.createPoll(question,options.filter { it.isNotEmpty() },anonymous,hideVotes)
    }

    private fun handleSocketPoll(webSocketPoll: WebSocketPoll, addToEvent: Boolean) {
        pollsSocketHandler.handlePoll(webSocketPoll,addToEvent)
    }
}
