/*
 * Exposes polls to callers: it reads the current polls from the container's polls controller,
 * turns them into plain nested maps, and parses such maps back into DytePollMessage objects. Votes
 * and new polls are handed to the same controller on a background scope. Because of that, vote and
 * create return before the controller call has run.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DytePoll internal constructor(private val controller: IControllerContainer) {
    /**
     * Every call runs on one serial scope, so launched votes and creates start in call order
     * and never run concurrently with each other.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DytePoll"))

    /**
     * Read through the controller on each access, so it shows the controller's current list rather
     * than a stored copy.
     */
    val polls get() = controller.pollsController.polls

    fun toMap(): List<Map<String, Any>> {
        return polls.map { it.toMap() }
    }

    /**
     * Returns at once; the controller's vote runs later on serialScope, and its outcome is never
     * passed back to the caller.
     */
    fun vote(
        pollMessage: DytePollMessage,
        pollOption: DytePollOption
    ) {
        serialScope.launch {
            controller.pollsController.vote(pollMessage, pollOption)
        }
    }

    fun create(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        serialScope.launch {
            controller.pollsController.create(question, options, anonymous, hideVotes)
        }
    }

    companion object {
        /**
         * Each key is read with a cast, so a missing key or a value of another type throws. The
         * list cast checks only List, so a bad option element fails later, inside
         * DytePollOption.fromMap.
         */
        fun fromMap(pollMessage: Map<String, Any>): DytePollMessage {
            val options = pollMessage["options"] as List<Map<String, Any>>
            val pollOptions = options.map { DytePollOption.fromMap(it) }
            val id = pollMessage["id"] as String
            val question = pollMessage["question"] as String
            val anonymous = pollMessage["anonymous"] as Boolean
            val hideVotes = pollMessage["hideVotes"] as Boolean
            val createdBy = pollMessage["createdBy"] as String

            return DytePollMessage(
                id,
                question,
                anonymous,
                hideVotes,
                createdBy,
                pollOptions
            )
        }
    }
}
