/*
 * Tracks one livestream's data and state and changes them through the API client. start moves the
 * state through STARTING to STARTED and stop through STOPPING to STOPPED, with ERRORED on any
 * exception. Each step triggers its matching event besides the OnLivestreamUpdate that every state
 * change triggers. loadData rebuilds the data from the current playback URL.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger

/**
 * Starts and stops the meeting's livestream through the REST API and keeps its data; each change
 * is announced through the event controller.
 */
internal class LiveStreamController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), ILiveStreamController {

    /**
     * Starts with no URL, an empty room name, NONE and zero viewers; changes replace it with
     * copies.
     */
    private var _livestreamData = DyteLivestreamData(null, "", LiveStreamState.NONE, 0)
    override val livestreamData: DyteLivestreamData
        get() = _livestreamData

    /**
     * Always empty; no method of this class fills it.
     */
    override val stageRequestPeers: List<LiveStreamStageRequestPeer> = emptyList()

    override suspend fun start() {
        // setState triggers OnLivestreamUpdate before the starting event, so a listener to either
        // already reads STARTING.
        setState(LiveStreamState.STARTING)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarting)
        try {
            controllerContainer.apiClient.startLiveStream()
            // Started only once the backend gives the playback URL; without one the start failed.
            _livestreamData = _livestreamData.copy(liveStreamUrl = controllerContainer.apiClient.getLiveStreamUrl(),
                roomName = controllerContainer.metaController.roomName)
            setState(LiveStreamState.STARTED)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamStarted)
        } catch (e: Exception) {
            DyteLogger.error("LiveStreamController::start::failed", e)
            setState(LiveStreamState.ERRORED)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamErrored)
        }
    }

    override suspend fun stop() {
        setState(LiveStreamState.STOPPING)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamEnding)
        try {
            controllerContainer.apiClient.stopLiveStream()
            // The URL is cleared only after the backend accepted the stop; on failure it stays.
            _livestreamData = _livestreamData.copy(liveStreamUrl = null)
            setState(LiveStreamState.STOPPED)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamEnded)
        } catch (e: Exception) {
            DyteLogger.error("LiveStreamController::stop::failed", e)
            setState(LiveStreamState.ERRORED)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnLiveStreamErrored)
        }
    }

    /**
     * A meeting with an active livestream has a playback URL; without one the state is NONE.
     */
    override suspend fun loadData() {
        // viewerCount carries over in both branches. For example, STARTED data with URL u and 5
        // viewers whose URL lookup now throws becomes NONE, with a null URL and 5 viewers.
        _livestreamData = try {
            DyteLivestreamData(
                controllerContainer.apiClient.getLiveStreamUrl(),
                controllerContainer.metaController.roomName,
                LiveStreamState.STARTED,
                _livestreamData.viewerCount,
            )
        } catch (e: Exception) {
            DyteLogger.error("LiveStreamController::loadData::failed", e)
            _livestreamData.copy(liveStreamUrl = null, roomName = controllerContainer.metaController.roomName,
                state = LiveStreamState.NONE)
        }
        // One update event fires on either outcome.
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLivestreamUpdate)
    }

    /**
     * Every state change goes through here, so each one triggers an OnLivestreamUpdate.
     */
    private fun setState(state: LiveStreamState) {
        _livestreamData = _livestreamData.copy(state = state)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnLivestreamUpdate)
    }
}
