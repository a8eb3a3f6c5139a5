/*
 * Tracks the meeting recording state and announces every change through eventController with
 * updateState. Work that calls apiClient runs in serialScope coroutines, so start, stop and the
 * first active-recording lookup return at once to the caller. Start moves the state to STARTING.
 * RECORDING is set only when init finds an active recording or when onRecordingPeerJoined runs.
 * IDLE is set by stop, onRecordingPeerLeft or any failure, and stop needs recordingInfo for the
 * stopRecording call.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.launch

/**
 * RecordingController module provides functionalities for recording processes
 *
 * start to start a recording or stop to stop the recording
 * state to get recording state
 */
internal class RecordingController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IRecordingController {
    /**
     * Filled by init, by a successful start, or lazily inside stop, which checks isInitialized
     * first.
     */
    private lateinit var recordingInfo: RecordingInfo
    /**
     * Written both by serialScope coroutines and by the peer callbacks.
     */
    private var recordingState = DyteRecordingState.IDLE

    override fun init() {
        serialScope.launch {
            try {
                // Any exception here is taken as meaning no recording is active and is swallowed,
                // leaving the state IDLE with no event.
                recordingInfo = controllerContainer.apiClient.getActiveRecording()
                // The state-update event fires before OnMeetingRecordingStarted.
                updateState(DyteRecordingState.RECORDING)
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStarted)
            } catch (e: Exception) {
                // no active recording
            }
        }
    }

    override fun start() {
        if (!controllerContainer.presetController.canRecord()) return

        serialScope.launch {
            try {
                // STARTING is announced before the API call. A successful start never sets
                // RECORDING, so the state stays STARTING until onRecordingPeerJoined runs.
                updateState(DyteRecordingState.STARTING)
                recordingInfo = controllerContainer.apiClient.startRecording()
            } catch (e: Exception) {
                // On failure, listeners see STARTING, then IDLE, then an error event carrying the
                // exception.
                DyteLogger.error("RecordingController::start", e)
                updateState(DyteRecordingState.IDLE)
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRecordingError(
                        e
                    )
                )
            }
        }
    }

    override fun stop() {
        if (!controllerContainer.presetController.canRecord()) return

        serialScope.launch {
            // Only an active recording can be stopped. In IDLE or STARTING the call does nothing
            // and emits no event.
            if (recordingState != DyteRecordingState.RECORDING) return@launch
            try {
                // Covers a RECORDING state set by onRecordingPeerJoined, which never fills
                // recordingInfo.
                if (!::recordingInfo.isInitialized) {
                    recordingInfo = controllerContainer.apiClient.getActiveRecording()
                }
                // Checked again after the possible suspending lookup, because a peer-left callback
                // may have set IDLE in the meantime.
                if (recordingState != DyteRecordingState.RECORDING) return@launch
                updateState(DyteRecordingState.STOPPING)
                controllerContainer.apiClient.stopRecording(recordingInfo)
                // IDLE is set as soon as stopRecording returns. A later onRecordingPeerLeft sets
                // IDLE again and fires OnMeetingRecordingStopped.
                updateState(DyteRecordingState.IDLE)
            } catch (e: Exception) {
                DyteLogger.error("RecordingController::stop", e)
                updateState(DyteRecordingState.IDLE)
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRecordingError(
                        e
                    )
                )
            }
        }
    }

    override val state: DyteRecordingState
        get() = recordingState

    /**
     * Every change passes through here, so listeners get an update event even when the new state
     * equals the old one.
     */
    private fun updateState(newState: DyteRecordingState) {
        recordingState = newState
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingRecordingStateUpdate(
                recordingState
            )
        )
    }

    /**
     * Runs with no permission check and outside serialScope, firing the state update before
     * OnMeetingRecordingStarted.
     */
    override fun onRecordingPeerJoined() {
        updateState(DyteRecordingState.RECORDING)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStarted)
    }

    override fun onRecordingPeerLeft() {
        updateState(DyteRecordingState.IDLE)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStopped)
    }
}
