/*
 * Holds a fixed snapshot of waitlisted, joined, active and screen-share participants, and routes
 * live reads and host commands through the controller container. Commands are launched on a
 * one-thread serial scope, so they run one at a time in call order and return to the caller before
 * they finish. The pinned and active speaker reads block the caller until they run on that same
 * scope. Grid paging values skip the scope and are read directly on the caller's thread. toMap
 * gathers all of these into one map.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteWaitlistedParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The participant lists are fixed when the instance is built, while pinned, activeSpeaker and the
 * grid values are read from the controller on each access. Data-class equality covers the
 * constructor values only, so serialScope plays no part in it.
 */
data class DyteRoomParticipants internal constructor(
    val waitlisted: List<DyteWaitlistedParticipant>,
    val joined: List<DyteJoinedMeetingParticipant>,
    private val _active: List<DyteJoinedMeetingParticipant>,
    val screenshares: List<DyteScreenShareMeetingParticipant>,
    private val controllerContainer: IControllerContainer
) {

    /**
     * One serial scope per instance: everything launched here runs one at a time, in submission
     * order.
     */
    val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteRoomParticipants"))

    /*
    blocks the calling thread while the getter is being executed on serialScope.
    this makes sure nothing else on serialScope is executed in the meantime.
    */
    val pinned: DyteJoinedMeetingParticipant?
        get() = runBlocking{
            // Hops onto serialScope, so the lookup never runs alongside a queued setPage, mute or
            // kick. Calling this getter from inside serialScope would block it waiting on itself.
            return@runBlocking withContext(serialScope.coroutineContext) {
                return@withContext controllerContainer.participantController.pinnedParticipant
            }
        }

    /**
     * Keeps the first entry for each id, so ids [a, b, a] give [a, b].
     */
    val active: List<DyteJoinedMeetingParticipant>
        get() = _active.distinctBy { it.id }

    val activeSpeaker: DyteJoinedMeetingParticipant?
        get() = runBlocking{
            return@runBlocking withContext(serialScope.coroutineContext) {
                return@withContext controllerContainer.participantController.activeSpeaker
            }
        }

    /**
     * These grid getters do not go through serialScope, so a read right after setPage may still
     * show the old page until the queued call has run.
     */
    val currentPageNumber: Int
        get() = controllerContainer.participantController.gridPagesInfo.currentPageNumber

    val canGoNextPage: Boolean
        get() = controllerContainer.participantController.gridPagesInfo.isNextPagePossible

    val canGoPreviousPage: Boolean
        get() = controllerContainer.participantController.gridPagesInfo.isPreviousPagePossible

    val pageCount: Int
        get() = controllerContainer.participantController.gridPagesInfo.pageCount

    /**
     * Reading pinned and activeSpeaker blocks the caller twice, so this must not be called from
     * inside serialScope.
     */
    fun toMap(): Map<String, Any?> {
        val map: HashMap<String, Any?> = HashMap()
        map["waitlisted"] = listDyteMeetingParticipantToMap(this.waitlisted)
        map["joined"] = listDyteMeetingParticipantToMap(this.joined)
        map["active"] = listDyteMeetingParticipantToMap(this.active)
        map["screenshares"] = listDyteMeetingParticipantToMap(this.screenshares)
        map["pinned"] = this.pinned?.toMap()
        map["activeSpeaker"] = this.activeSpeaker?.toMap()
        map["grid"] = controllerContainer.participantController.gridPagesInfo.toMap()
        return map
    }

    /**
     * Each of the four list types can be passed here because its element type is accepted as a
     * DyteMeetingParticipant.
     */
    private fun listDyteMeetingParticipantToMap(participants: List<DyteMeetingParticipant>): List<Map<String, Any?>> {
        return participants.map { p -> p.toMap() }
    }

    @Throws(Exception::class)
    fun setPage(pageNumber: Int) {
        // Only negative numbers are rejected, and this happens on the caller's thread before
        // anything is queued. There is no upper-bound check here.
        if(pageNumber < 0) {
            throw IllegalArgumentException("page number cant be negative")
        }
        // The call is fire-and-forget, so a failure inside the controller is not rethrown to the
        // caller of setPage.
        serialScope.launch {
            return@launch controllerContainer.participantController.setPage(pageNumber)
        }
    }

    fun disableAllAudio() {
        // Queued behind any earlier command, so it runs only after, for example, a pending setPage
        // has finished.
        serialScope.launch { return@launch controllerContainer.hostController.muteAllAudio(true) }
    }

    @Throws(Exception::class)
    fun disableAllVideo() {
        serialScope.launch { return@launch controllerContainer.hostController.muteAllVideo() }
    }

    @Throws(Exception::class)
    fun acceptAllWaitingRequests() {
        serialScope.launch { return@launch controllerContainer.waitlistController.acceptAllWaitingRequests() }
    }

    fun kickAll() {
        serialScope.launch { return@launch controllerContainer.hostController.kickAll() }
    }

    fun broadcastMessage(payload: JsonObject) {
        // The payload is handed to the controller unchanged, in the order the calls were made.
        serialScope.launch { return@launch controllerContainer.participantController.broadcastMessage(payload) }
    }

}
