/*
 * Implements IDyteClient by handing all work to one Controller built from the platform utils
 * provider. The lifecycle calls (the init overloads, joinRoom, leaveRoom and release) do not run
 * on the caller's thread. Each is queued as a coroutine on a single-slot IO scope, and the method
 * returns at once. The callback overloads wrap the controller call in a try/catch: init reports on
 * the serial scope, while join and leave report on the main thread. Feature properties and
 * listener registration read from or forward straight to the controller and its eventController,
 * without queuing.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal, so apps reach it only through IDyteClient; one instance owns one Controller for its
 * whole life.
 */
internal class DyteMobileClient(dytePlatformUtilsProvider: IDytePlatformUtilsProvider) : IDyteClient {

    /**
     * Created once at construction and never replaced, so every property and method below works
     * against the same controller and its state.
     */
    private val controller = Controller(dytePlatformUtilsProvider)
    /**
     * All lifecycle calls (init, joinRoom, leaveRoom, release) are launched on this serial scope, so
     * they run one at a time in the order they were called. A joinRoom issued right after init
     * therefore starts only after that init's coroutine finishes or suspends. Listener add and
     * remove calls do not go through this scope and take effect at once on the caller's thread.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteMobileClient"))

    /**
     * This and the other feature properties read from the controller on every access instead of
     * caching, so they return whatever object the controller holds at that moment. They are not
     * queued behind pending lifecycle calls, so a read made right after init can run before that
     * init has executed.
     */
    override val localUser: DyteSelfParticipant get() = controller.self

    override val participants: DyteRoomParticipants get() = controller.meetingParticipant

    override val chat: DyteChat get() = controller.chat

    override val recording: DyteRecording get() = controller.recording

    override val polls: DytePoll get() = controller.polls

    override val meta: DyteMeta get() = controller.meta

    override val plugins: DytePlugins get() = controller.plugins

    override val liveStream: DyteLiveStream get() = controller.liveStream

    override val stage: DyteStage get() = controller.stage

    override fun init(dyteMeetingInfo: DyteMeetingInfo) {
        // Returns before controller.init runs and gives the caller no signal of completion or
        // failure; use the callback overload when the next step depends on init.
        serialScope.launch { controller.init(dyteMeetingInfo) }
    }

    /**
     * Both callbacks run on the serial scope, not on Dispatchers.Main, unlike joinRoom and
     * leaveRoom. Callers that touch UI from them must switch threads themselves.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfo, onSuccess: () -> Unit, onFailed: () -> Unit) {
        serialScope.launch {
            // Only Exception is caught, so other Throwables end the coroutine with neither
            // callback invoked. An exception thrown by onSuccess itself does not run onFailed.
            try {
                controller.init(dyteMeetingInfo)
            } catch (e: Exception) {
                onFailed()
                return@launch
            }
            // Reached only when controller.init returned normally, because the catch block leaves
            // the coroutine with return@launch.
            onSuccess()
        }
    }

    /**
     * Shares the serial scope with the DyteMeetingInfo overloads, so DyteMeetingInfo and
     * DyteMeetingInfoV2 init calls run in the order they were made.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfoV2) {
        serialScope.launch { controller.init(dyteMeetingInfo) }
    }

    /**
     * Same threading as the DyteMeetingInfo overload: onInitCompleted and onInitFailed run on the
     * serial scope.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfoV2, onInitCompleted: () -> Unit, onInitFailed: () -> Unit) {
        serialScope.launch {
            try {
                controller.init(dyteMeetingInfo)
            } catch (e: Exception) {
                onInitFailed()
                return@launch
            }
            onInitCompleted()
        }
    }

    /**
     * Unlike the callback overload, this method does not log a failure through DyteLogger.
     */
    override fun joinRoom() {
        serialScope.launch { controller.joinRoom() }
    }

    /**
     * Callbacks are delivered on Dispatchers.Main while the controller work stays on the serial
     * scope.
     */
    override fun joinRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        serialScope.launch {
            try {
                controller.joinRoom()
            } catch (e: Exception) {
                // withContext suspends this coroutine while onFailed runs on the main thread. The
                // single serial slot is free meanwhile, so a lifecycle call queued after this one
                // can begin before the callback returns.
                withContext(Dispatchers.Main) { onFailed() }
                // Logged only after onFailed has returned, under a tag distinct from leaveRoom's
                // leave_room_error.
                DyteLogger.error("DyteMeeting::join_room_error", e)
                return@launch
            }
            // The same suspension applies here: onSuccess runs on Main only after
            // controller.joinRoom returned normally, and the next queued call may take the serial
            // slot meanwhile.
            withContext(Dispatchers.Main) { onSuccess() }
        }
    }

    /**
     * Queued behind any pending init or join on the serial scope, so it cannot overtake an
     * earlier joinRoom.
     */
    override fun leaveRoom() {
        serialScope.launch { controller.leaveRoom() }
    }

    /**
     * Mirrors the joinRoom callback overload: the controller work runs on the serial scope, the
     * callbacks run on Main, and a failure is logged after onFailed returns.
     */
    override fun leaveRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        serialScope.launch {
            try {
                controller.leaveRoom()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onFailed() }
                DyteLogger.error("DyteMeeting::leave_room_error", e)
                return@launch
            }
            withContext(Dispatchers.Main) { onSuccess() }
        }
    }

    /**
     * Queued like the other lifecycle calls, so it runs after any pending init, join or leave. It
     * does not cancel serialScope, so calls made after release are still launched against the same
     * controller.
     */
    override fun release() {
        serialScope.launch { controller.release() }
    }

    /**
     * Listener methods bypass the serial scope and forward straight to controller.eventController.
     * A listener added right after joinRoom is therefore registered before that queued join
     * executes.
     */
    override fun addMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener) {
        controller.eventController.addRoomEventListener(meetingRoomEventsListener)
    }

    /**
     * Removal takes effect at once and is not ordered against queued lifecycle calls, so a join
     * still waiting in the queue will not deliver events to a listener removed now.
     */
    override fun removeMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener) {
        controller.eventController.removeRoomEventListener(meetingRoomEventsListener)
    }

    override fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        controller.eventController.addSelfEventListener(selfEventsListener)
    }

    override fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        controller.eventController.removeSelfEventListener(selfEventsListener)
    }

    override fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        controller.eventController.addParticipantEventListener(participantEventsListener)
    }

    override fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        controller.eventController.removeParticipantEventListener(participantEventsListener)
    }

    override fun addCameraEventsListener(cameraEventsListener: DyteCameraEventsListener) {
        controller.eventController.addCameraEventListener(cameraEventsListener)
    }

    override fun removeCameraEventsListener(cameraEventsListener: DyteCameraEventsListener) {
        controller.eventController.removeCameraEventListener(cameraEventsListener)
    }

    override fun addMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        controller.eventController.addMicrophoneEventListener(microphoneEventsListener)
    }

    override fun removeMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        controller.eventController.removeMicrophoneEventListener(microphoneEventsListener)
    }

    override fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        controller.eventController.addPluginEventListener(pluginEventsListener)
    }

    override fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        controller.eventController.removePluginEventListener(pluginEventsListener)
    }

    override fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        controller.eventController.addLiveStreamEventListener(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        controller.eventController.removeLiveStreamEventListener(liveStreamEventsListener)
    }

    override fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        controller.eventController.addWaitlistEventListener(waitlistEventsListener)
    }

    override fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        controller.eventController.removeWaitlistEventListener(waitlistEventsListener)
    }

    /**
     * Stage listeners go to the eventController's webinar listener methods, and
     * removeStageEventsListener takes them out through the matching webinar remove call.
     */
    override fun addStageEventsListener(stageEventsListener: DyteStageEventListener) {
        controller.eventController.addWebinarEventListener(stageEventsListener)
    }

    override fun removeStageEventsListener(stageEventsListener: DyteStageEventListener) {
        controller.eventController.removeWebinarEventListener(stageEventsListener)
    }

    override fun addChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        controller.eventController.addChatEventsListener(chatEventsListener)
    }

    override fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        controller.eventController.removeChatEventsListener(chatEventsListener)
    }

    override fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        controller.eventController.addRecordingEventsListener(recordingEventsListener)
    }

    override fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        controller.eventController.removeRecordingEventsListener(recordingEventsListener)
    }

    override fun addPollEventsListener(pollEventsListener: DytePollEventsListener) {
        controller.eventController.addPollEventsListener(pollEventsListener)
    }

    override fun removePollEventsListener(pollEventsListener: DytePollEventsListener) {
        controller.eventController.removePollEventsListener(pollEventsListener)
    }

    /**
     * No duplicate check happens here; adding the same listener twice behaves however
     * eventController's add method handles it.
     */
    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        controller.eventController.addDataUpdateListener(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        controller.eventController.removeDataUpdateListener(dataUpdateListener)
    }
}
