/*
 * Exposes a meeting stage's view and actions. Access requests, viewers and on-stage participants
 * are recomputed on each read from the socket handler and the participant controller. Each action
 * is queued onto one serial coroutine scope and forwarded to the stage socket handler. Action
 * methods return at once, with no result or completion signal.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.socket.socketservice.IStageSocketHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DyteStage internal constructor(
    private val controllerContainer: IControllerContainer,
    private val stageSocketHandler: IStageSocketHandler
) {

    /**
     * Every stage action runs on this serial scope, so socket calls leave in the order they were
     * made instead of overlapping.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteStage"))

    /**
     * Read from the socket handler on every access; nothing is kept here.
     */
    val accessRequests: List<DyteJoinedMeetingParticipant>
        get() {
            return stageSocketHandler.requestedParticipants
        }

    val viewers: List<DyteJoinedMeetingParticipant>
        get() = _getViewers()

    val onStage: List<DyteJoinedMeetingParticipant>
        get() = controllerContainer.participantController.meetingRoomParticipants
            .active

    val stageStatus: StageStatus
        get() = stageSocketHandler.stageStatus


    // Viewers are joined participants that are not active on stage.
    private fun _getViewers(): List<DyteJoinedMeetingParticipant> {
        // Matching is by id, so a joined entry is dropped if any active entry shares its id. For
        // example, joined A,B,C with active B gives A,C.
        val active =
            controllerContainer.participantController.meetingRoomParticipants.active
                .map { it.id }
        // Copied with toMutableList so that removeAll edits a new list, not the controller's
        // joined list.
        val joined = controllerContainer.participantController.meetingRoomParticipants
            .joined.toMutableList()
        joined.removeAll { it.id in active }
        return joined
    }

    fun requestAccess() {
        serialScope.launch {
            stageSocketHandler.requestAccess()
        }
    }

    fun cancelRequestAccess() {
        serialScope.launch {
            stageSocketHandler.cancelRequestAccess()
        }
    }

    fun join() {
        serialScope.launch {
            // Failures from join are caught and printed, so the coroutine ends normally.
            try {
                stageSocketHandler.join()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun leave() {
        serialScope.launch {
            stageSocketHandler.leave()
        }
    }

    fun kick(id: String) {
        serialScope.launch {
            stageSocketHandler.kick(id)
        }
    }

    fun grantAccess(id: String) {
        serialScope.launch {
            stageSocketHandler.grantAccess(listOf(id))
        }
    }

    fun grantAccessAll() {
        serialScope.launch {
            // accessRequests is read when the queued task runs, not when grantAccessAll is called;
            // an empty list is sent as is.
            stageSocketHandler.grantAccess(accessRequests.map { it.id })
        }
    }

    fun denyAccess(id: String) {
        serialScope.launch {
            stageSocketHandler.denyAccess(listOf(id))
        }
    }

    fun denyAccessAll() {
        serialScope.launch {
            stageSocketHandler.denyAccess(accessRequests.map { it.id })
        }
    }

}
