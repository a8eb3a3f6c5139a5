/*
 * Keeps the meeting's polls in an in-memory list and keeps it in step with the server over one of
 * two transports, picked by comparing pollsSocketServer with "socket-service". On the
 * socket-service path, construction subscribes a listener to create and update events, requests
 * and commands are encoded with each message type's ADAPTER, and incoming Poll messages go through
 * handleNewPoll. On the other path, JSON messages go through controllerContainer.socketController,
 * and parsed WebSocketPoll entries go through handlePoll. Both paths convert to DytePollMessage,
 * then insert or replace by id in _polls and fire events through eventController.
 */
package io.evbenor.core.polls

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.Poll
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest

internal class PollsSocketHandler(
    private val pollsSocketServer: String,
    private val socketService: SocketService,
    private val controllerContainer: IControllerContainer
) : IPollsSocketHandler {

    /**
     * Holds polls in arrival order, and a replaced poll keeps its slot. The polls getter returns
     * this list itself, not a copy, so events carrying polls refer to it.
     */
    private val _polls: ArrayList<DytePollMessage> = ArrayList()
    /**
     * Registered only for the CREATE_POLL and UPDATE_POLL ids, and any other id falls through the
     * when. A null payload makes requireNotNull throw IllegalArgumentException.
     */
    private val pollSocketListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            when (event) {
                PollSocketEvent.CREATE_POLL.id -> {
                    // Create events are also decoded as UpdatePollResponse, and the overload below
                    // drops a response whose poll is null.
                    handleNewPoll(UpdatePollResponse.ADAPTER.decode(requireNotNull(payload)))
                }
                PollSocketEvent.UPDATE_POLL.id -> {
                    // Behaves the same as the create branch: whether the poll is added or replaced
                    // depends only on whether its poll_id is already stored.
                    UpdatePollResponse.ADAPTER.decode(requireNotNull(payload)).poll?.let {
                        handleNewPoll(
                            poll = it,
                            updateUI = true
                        )
                    }
                }
            }
        }
    }

    override fun isUsingSocketService(): Boolean {
        // Exact, case-sensitive match, and any other value selects the socketController path.
        return pollsSocketServer == "socket-service"
    }

    override val polls: List<DytePollMessage>
        get() = _polls

    /**
     * Subscribing here fixes the transport for this instance, since pollsSocketServer is a val.
     */
    init {
        if (isUsingSocketService()) {
            socketService.subscribe(PollSocketEvent.CREATE_POLL.id, pollSocketListener)
            socketService.subscribe(PollSocketEvent.UPDATE_POLL.id, pollSocketListener)
        }
    }

    override suspend fun loadPolls() {
        if (isUsingSocketService()) {
            // Any failure in the request or decode is logged. The stored list stays as it was,
            // and no event fires; a cancellation goes on to the caller.
            try {
                // A null response skips decoding, so nothing changes and no event fires.
                val pollsResponse = socketService.requestResponse(
                    event = PollSocketEvent.GET_POLLS.id,
                    payload = null
                )
                if (pollsResponse != null) {
                    GetPollsResponse.ADAPTER.decode(pollsResponse).let {
                        // updateUI is false, so loading fires no per-poll events and only the
                        // single list event below. Three returned polls give one
                        // OnMeetingPollsReceived instead of three pairs of events.
                        it.polls.forEach { poll ->
                            handleNewPoll(
                                poll = poll,
                                updateUI = false
                            )
                        }
                        // Checks the whole stored list, so polls kept from earlier still trigger
                        // the event even when the response held none.
                        if (polls.isNotEmpty()) {
                            controllerContainer.eventController.triggerEvent(
                                DyteEventType.OnMeetingPollsReceived(
                                    polls = polls
                                )
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
                throw e
            } catch (e: Exception) {
                DyteLogger.error("PollsSocketHandler::loadPolls::failed", e)
            }
            return
        }
        // This path has no try/catch, so send or parse failures reach the caller.
        val pollsResponse = controllerContainer.socketController.sendMessage(
            outboundMeetingEventType = OutboundMeetingEventType.GET_POLLS,
            payload = null
        )
        // A payload that is not WebSocketPollsModel makes the cast throw ClassCastException, and a
        // null polls map means no polls are handled.
        val socketParsedResponse = controllerContainer.socketMessageResponseParser.parseResponse(
            pollsResponse
        )
        (socketParsedResponse.payload as WebSocketPollsModel).polls?.values?.forEach {
            // handlePoll returns early when the preset cannot view polls, so nothing is stored in
            // that case.
            handlePoll(
                webSocketPoll = it, updateUI = false
            )
        }
        if (polls.isNotEmpty()) {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingPollsReceived(
                    polls = polls
                )
            )
        }
    }

    override suspend fun createPoll(
        question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean
    ) {
        if (isUsingSocketService()) {
            // Only sends the request and stores nothing locally. The poll enters _polls when a
            // CREATE_POLL event comes back through the listener.
            socketService.send(
                PollSocketEvent.CREATE_POLL.id,
                NewPollRequest.ADAPTER.encode(
                    NewPollRequest(
                        question = question,
                        options = options,
                        anonymous = anonymous
                    )
                )
            )
            return
        }
        // The JSON payload carries question, options as a string array, anonymous and hideVotes.
        controllerContainer.socketController.sendMessage(outboundMeetingEventType = OutboundMeetingEventType.NEW_POLL,
            payload = JsonObject(HashMap<String, JsonElement>().apply {
                this["question"] = JsonPrimitive(question)
                this["options"] = JsonArray(options.map { JsonPrimitive(it) })
                this["anonymous"] = JsonPrimitive(anonymous)
                this["hideVotes"] = JsonPrimitive(hideVotes)
            }))
    }

    /**
     * Used for socket-service events: unwraps the poll and always asks for UI events.
     */
    private fun handleNewPoll(
        updatePollResponse: UpdatePollResponse
    ) {
        updatePollResponse.poll?.let {
            handleNewPoll(
                poll = it,
                updateUI = true
            )
        }
    }

    private fun handleNewPoll(poll: Poll, updateUI: Boolean) {
        val pollOptions = ArrayList<DytePollOption>()
        // A missing option count becomes 0.
        poll.options.forEach { option ->
            val votes = ArrayList<DytePollVote>()
            val updateOption = DytePollOption(
                text = option.text,
                votes = votes,
                count = option.count?.toInt() ?: 0
            )
            // Each vote keeps the voter's user_id as id, together with its name.
            option.votes.forEach {
                votes.add(
                    DytePollVote(
                        id = it.user_id,
                        name = it.name
                    )
                )
            }
            pollOptions.add(updateOption)
        }
        // Matches by id with a linear scan, taking the first stored poll with that id.
        val existingPoll = polls.firstOrNull {
            it.id == poll.poll_id
        }
        // A new poll is appended at the end. With updateUI it fires the single-poll event first,
        // then the whole-list event.
        if (existingPoll == null) {
            DytePollMessage(
                id = poll.poll_id,
                quesion = poll.question,
                anonymous = poll.anonymous,
                hideVotes = poll.hide_votes,
                createdBy = poll.created_by,
                options = pollOptions
            ).let { pollMessage ->
                _polls.add(pollMessage)
                if (updateUI) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnNewMeetingPollReceived(
                            poll = pollMessage
                        )
                    )
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingPollsReceived(
                            polls = polls
                        )
                    )
                }
            }
        } else {
            //update existing poll
            val updatePoll = existingPoll.copy(
                options = pollOptions
            )
            // Removing and reinserting at the same index keeps the order: updating B in [A, B, C]
            // gives [A, B', C]. The copy keeps the stored question, flags and creator and takes
            // only the new options.
            val existingIndex = polls.indexOf(existingPoll)
            _polls.removeAt(existingIndex)
            _polls.add(existingIndex, updatePoll)
            // An update fires only the list event, never OnNewMeetingPollReceived.
            if (updateUI) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingPollsReceived(
                        polls = polls
                    )
                )
            }
        }
    }

    /**
     * Used for controller-path polls. Without view permission it returns before storing anything
     * or firing any event.
     */
    override fun handlePoll(webSocketPoll: WebSocketPoll, updateUI: Boolean) {
        if (!controllerContainer.presetController.canViewPoll()) {
            return
        }
        val pollOptions = ArrayList<DytePollOption>()
        webSocketPoll.options.forEach { option ->
            val votes = ArrayList<DytePollVote>()
            val updateOption = DytePollOption(
                text = option.text,
                votes = votes,
                count = option.count
            )
            option.votes.forEach {
                votes.add(
                    DytePollVote(
                        id = it.id,
                        name = it.name
                    )
                )
            }
            pollOptions.add(updateOption)
        }
        val existingPoll = polls.firstOrNull {
            it.id == webSocketPoll.id
        }
        // Same insert-or-replace rules as handleNewPoll, with the branches in the opposite order.
        if (existingPoll != null) {
            //update existing poll
            val updatePoll = existingPoll.copy(
                options = pollOptions
            )
            val existingIndex = polls.indexOf(existingPoll)
            _polls.removeAt(existingIndex)
            _polls.add(existingIndex, updatePoll)
            if (updateUI) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingPollsReceived(
                        polls = polls
                    )
                )
            }
        } else {
            DytePollMessage(
                id = webSocketPoll.id,
                quesion = webSocketPoll.question,
                anonymous = webSocketPoll.anonymous,
                hideVotes = webSocketPoll.hideVotes,
                createdBy = webSocketPoll.createdBy,
                options = pollOptions
            ).let { pollMessage ->
                _polls.add(pollMessage)
                if (updateUI) {
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnNewMeetingPollReceived(
                            poll = pollMessage
                        )
                    )
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingPollsReceived(
                            polls = polls
                        )
                    )
                }
            }
        }
    }

    /**
     * The option index comes from indexOf on the poll's options, which compares by equality. An
     * option not found there gives -1, and that value is sent unchanged.
     */
    override suspend fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption) {
        if (isUsingSocketService()) {
            socketService.send(
                PollSocketEvent.VOTE_POLL.id,
                VotePollRequest.ADAPTER.encode(
                    VotePollRequest(
                        pollId = dytePollMessage.id,
                        index = dytePollMessage.options.indexOf(dytePollOption)
                    )
                )
            )
            return
        }
        // The JSON path sends the same index and poll id as the encoded request above.
        controllerContainer.socketController.sendMessage(outboundMeetingEventType = OutboundMeetingEventType.VOTE_POLL,
            payload = JsonObject(HashMap<String, JsonElement>().apply {
                this["index"] = JsonPrimitive(dytePollMessage.options.indexOf(dytePollOption))
                this["pollId"] = JsonPrimitive(dytePollMessage.id)
            }))
    }
}
