/*
 * Routes meeting events to app-registered listeners: triggerEvent hands a DyteEventType to a
 * coroutine that switches to Dispatchers.Main and runs triggerEventInternal, whose when-branch
 * decides which listener groups hear the event and with what data. Most payloads are not carried
 * by the event but read from controllerContainer's controllers (self, participants, plugins, chat,
 * polls, live stream, meta) at dispatch time, so listeners see state as of when the branch runs.
 * Listeners are kept in one ArrayList per category plus a map from participant id to
 * per-participant update listeners, which the add and remove methods mutate and dispose partly
 * empties. Every dispatch loop iterates a toList() snapshot, so a callback may add or remove
 * listeners without disturbing the loop in progress.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.listeners.DytePermissionEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.platform.IDyteMediaSoupUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lists below are plain ArrayLists and HashMap with no locking in this class. Within one
 * event, dispatch order is fixed by the sequence of loops in the branch, and each loop finishes
 * for all of its listeners before the next loop starts.
 */
internal class EventController(controllerContainer: IControllerContainer) : BaseController(controllerContainer),
        IEventController {

    /**
     * Local-participant listeners; addSelfEventListener skips a listener already present, so each
     * one is held at most once.
     */
    private val selfEventsListeners = ArrayList<DyteSelfEventsListener>()

    /**
     * Room lifecycle and connection listeners; addRoomEventListener appends without a duplicate
     * check, so a listener added twice is called twice per event.
     */
    private val roomEventsListeners = ArrayList<DyteMeetingRoomEventsListener>()

    /**
     * Participant listeners; most participant branches follow their specific callback with
     * onUpdate carrying the whole meetingRoomParticipants. Added without a duplicate check.
     */
    private val participantEventsListeners = ArrayList<DyteParticipantEventsListener>()

    /**
     * Camera listeners; appended without a duplicate check.
     */
    private val cameraEventsListeners = ArrayList<DyteCameraEventsListener>()

    /**
     * Microphone listeners; appended without a duplicate check.
     */
    private val microphoneEventsListeners = ArrayList<DyteMicrophoneEventsListener>()

    /**
     * Filled by addPermissionEventListener, which appends without a duplicate check.
     */
    private val permissionEventsListeners = ArrayList<DytePermissionEventsListener>()

    /**
     * Plugin listeners; appended without a duplicate check.
     */
    private val pluginEventsListeners = ArrayList<DytePluginEventsListener>()

    /**
     * Live-stream listeners; they also receive stage counts. Appended without a duplicate check.
     */
    private val liveStreamEventsListeners = ArrayList<DyteLiveStreamEventsListener>()

    /**
     * Waitlist listeners; addWaitlistEventListener skips duplicates.
     */
    private val waitlistEventsListeners = ArrayList<DyteWaitlistEventsListener>()

    /**
     * Poll listeners; addPollEventsListener skips duplicates.
     */
    private val pollEventsListeners = ArrayList<DytePollEventsListener>()

    /**
     * Recording listeners; addRecordingEventsListener skips duplicates.
     */
    private val recordingEventsListeners = ArrayList<DyteRecordingEventsListener>()

    /**
     * Holds DyteStageEventListener instances that receive present-request, stage-presence and
     * stage-request events; adding skips duplicates.
     */
    private val webinarEventsListeners = ArrayList<DyteStageEventListener>()

    /**
     * Chat listeners; addChatEventsListener skips duplicates.
     */
    private val chatEventsListeners = ArrayList<DyteChatEventsListener>()

    /**
     * Data listeners that receive current snapshots of permissions, plugins, screenshares,
     * live-stream data and meta; appended without a duplicate check.
     */
    private val dataUpdateListeners = ArrayList<DyteDataUpdateListener>()

    /**
     * Keyed by participant id; per-participant listeners only hear events whose participant id
     * matches their key. Keys stay after their lists are emptied by the remove methods.
     */
    private val participantUpdateListeners =
        HashMap<String, ArrayList<DyteParticipantUpdateListener>>()

    /**
     * This function is used to trigger an event in the app.
     * @param eventType The type of event to trigger.
     */
    override fun triggerEvent(eventType: DyteEventType) {
        // Returns at once; the branch runs later inside serialScope, so controller values read
        // there reflect state at that moment rather than when triggerEvent was called.
        serialScope.launch {
            // Callbacks therefore run on the main dispatcher whatever thread raised the event.
            withContext(Dispatchers.Main) {
                triggerEventInternal(eventType)
            }
        }
    }

    /**
     * Dispatches synchronously on the caller's thread; being internal, module code can call it to
     * skip the coroutine hop of triggerEvent. There is no try/catch, so a listener that throws
     * stops the rest of the branch and later loops are not run.
     */
    internal fun triggerEventInternal(eventType: DyteEventType) {
        when (eventType) {
            is DyteEventType.OnMeetingRoomInitStarted-> {
                // The toList() copy means a listener added during a callback is not called for
                // this event, and one removed during a callback still is.
                roomEventsListeners.toList().forEach {
                    it.onMeetingInitStarted()
                }
            }
            is DyteEventType.OnMeetingRoomInitCompleted -> {
                // Two separate passes: every data listener gets the permissions before any gets
                // the plugin list, and both finish before room listeners hear
                // onMeetingInitCompleted.
                dataUpdateListeners.toList().forEach {
                    it.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
                dataUpdateListeners.toList().forEach {
                    it.onPluginsUpdates(controllerContainer.pluginsController.activePlugins)
                }
                roomEventsListeners.toList().forEach {
                    it.onMeetingInitCompleted()
                }
                // Self listeners get a final onUpdate with the self object only after init
                // completion has been reported to room listeners.
                selfEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.selfController.self)
                }
            }
            is DyteEventType.OnMeetingRoomInitFailed -> {
                roomEventsListeners.toList().forEach {
                    // The exception is passed through from the event unchanged.
                    it.onMeetingInitFailed(eventType.exception)
                }
            }
            is DyteEventType.OnMeetingRoomLeaveStarted -> {
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomLeaveStarted()
                }
            }
            is DyteEventType.OnMeetingRoomLeave -> {
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomLeaveCompleted()
                }
            }
            is DyteEventType.OnMeetingStateChanged -> {
                // Not broadcast to listeners: the socket state goes only to connectionController,
                // on the main thread when it arrives through triggerEvent.
                controllerContainer.connectionController.onSocketStateChanged(eventType.state)
            }
            is DyteEventType.OnMeetingRoomJoinStarted -> {
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomJoinStarted()
                }
            }
            is DyteEventType.OnMeetingRoomJoined -> {
                // Join fans out in fixed order: room listeners, self listeners, participant
                // listeners (joined participant, then the room), and finally data listeners with
                // self permissions.
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomJoinCompleted()
                }
                selfEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.selfController.self)
                }
                participantEventsListeners.toList().forEach {
                    it.onParticipantJoin(eventType.participant)
                    // meetingRoomParticipants is read once per listener inside the loop.
                    // With N listeners, the room list is built N times.
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
                dataUpdateListeners.toList().forEach {
                    it.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
            }
            is DyteEventType.OnMeetingRoomJoinedWithoutMicPermission -> {
                // Only self listeners are told the mic permission is missing; room listeners are
                // not notified by this branch.
                selfEventsListeners.toList().forEach {
                    it.onMeetingRoomJoinedWithoutMicPermission()
                }
            }
            is DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission -> {
                selfEventsListeners.toList().forEach {
                    it.onMeetingRoomJoinedWithoutCameraPermission()
                }
            }
            is DyteEventType.OnMeetingRoomJoinFailed -> {
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomJoinFailed(eventType.exception)
                }
            }
            is DyteEventType.OnSelfAudioUpdate -> {
                // Listeners registered under the local participant's id hear self audio changes;
                // if no entry exists for that id the ?. chain skips them. audioEnabled and self
                // are read again for each listener.
                participantUpdateListeners[controllerContainer.selfController.self.id]?.toList()?.forEach {
                    it.onAudioUpdate(controllerContainer.selfController.self.audioEnabled)
                    it.onUpdate(controllerContainer.selfController.self)
                }
                selfEventsListeners.toList().forEach {
                    it.onAudioUpdate(controllerContainer.selfController.self.audioEnabled)
                    it.onUpdate(controllerContainer.selfController.self)
                }
                // Participant listeners get the self object as the changed participant, then the
                // whole room.
                participantEventsListeners.toList().forEach {
                    it.onAudioUpdate(
                        controllerContainer.selfController.self.audioEnabled,
                        controllerContainer.selfController.self
                    )
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnSelfVideoUpdate -> {
                // Mirrors the audio branch for video, using the same self-id lookup into
                // participantUpdateListeners.
                participantUpdateListeners[controllerContainer.selfController.self.id]?.toList()?.forEach {
                    it.onVideoUpdate(controllerContainer.selfController.self.videoEnabled)
                    it.onUpdate(controllerContainer.selfController.self)
                }
                selfEventsListeners.toList().forEach {
                    it.onVideoUpdate(controllerContainer.selfController.self.videoEnabled)
                    it.onUpdate(controllerContainer.selfController.self)
                }
                // Here the room onUpdate comes before onVideoUpdate, while the audio branch sends
                // onAudioUpdate first.
                participantEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                    it.onVideoUpdate(controllerContainer.selfController.self.videoEnabled,
                            controllerContainer.selfController.self)
                }
            }

            is DyteEventType.OnParticipantsUpdate -> {
                // The participant data comes from the event itself, not from
                // participantController.
                participantEventsListeners.toList().forEach {
                    it.onUpdate(eventType.participant)
                }
            }
            is DyteEventType.OnSelfUpdate -> {
                selfEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.selfController.self)
                }
            }
            is DyteEventType.OnPeerJoin -> {
                // Each participant listener gets the joined peer, then the room list read after
                // that callback returns.
                participantEventsListeners.toList().forEach {
                    it.onParticipantJoin(eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnPeerLeft -> {
                participantEventsListeners.toList().forEach {
                    it.onParticipantLeave(eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnPeerAudioUpdate -> {
                // Looked up by the event participant's id: a listener registered for id "p1" hears
                // this only when the event's participant id is "p1", and receives that participant
                // in onUpdate, whereas participant listeners receive the whole room.
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onAudioUpdate(eventType.participant.audioEnabled)
                    it.onUpdate(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onAudioUpdate(eventType.participant.audioEnabled, eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnPeerVideoUpdate -> {
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onVideoUpdate(eventType.participant.videoEnabled)
                    it.onUpdate(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onVideoUpdate(eventType.participant.videoEnabled, eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnPeerScreenShareStarted -> {
                // Per-participant listeners get a no-argument callback; participant listeners get
                // the sharer plus onScreenSharesUpdated; data listeners get
                // participantController's screenshares only after all participant listeners have
                // run.
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onScreenShareStarted()
                }
                participantEventsListeners.toList().forEach {
                    it.onScreenShareStarted(eventType.participant)
                    it.onScreenSharesUpdated()
                }
                dataUpdateListeners.toList().forEach {
                    it.onScreenShareUpdate(controllerContainer.participantController.meetingRoomParticipants.screenshares)
                }
            }
            is DyteEventType.OnPeerScreenShareEnded -> {
                // Same three-stage fan-out as screen-share start, with the ended callbacks.
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onScreenShareEnded()
                }
                participantEventsListeners.toList().forEach {
                    it.onScreenShareEnded(eventType.participant)
                    it.onScreenSharesUpdated()
                }
                dataUpdateListeners.toList().forEach {
                    it.onScreenShareUpdate(controllerContainer.participantController.meetingRoomParticipants.screenshares)
                }
            }
            is DyteEventType.OnPeerUpdate -> {
                // A generic peer change only produces onUpdate: the peer for per-participant
                // listeners, the whole room for participant listeners.
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onUpdate(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnActiveParticipantsChanged -> {
                // The active list comes from the event, the room list from participantController.
                participantEventsListeners.toList().forEach {
                    it.onActiveParticipantsChanged(eventType.activeParticipants)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnActiveSpeakerChanged -> {
                // The new speaker comes from the event; no per-participant listener is notified.
                participantEventsListeners.toList().forEach {
                    it.onActiveSpeakerChanged(eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnNoActiveSpeaker -> {
                // No payload; listeners learn the state only through the following room onUpdate.
                participantEventsListeners.toList().forEach {
                    it.onNoActiveSpeaker()
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnPeerPinned -> {
                // Per-participant listeners for the pinned id get onPinned with no argument;
                // participant listeners get the participant and the room.
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onPinned()
                }
                participantEventsListeners.toList().forEach {
                    it.onParticipantPinned(eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }
            is DyteEventType.OnPeerUnpinned -> {
                // Same fan-out as pinning, with the unpinned callbacks.
                participantUpdateListeners[eventType.participant.id]?.toList()?.forEach {
                    it.onUnpinned()
                }
                participantEventsListeners.toList().forEach {
                    it.onParticipantUnpinned(eventType.participant)
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }

            is DyteEventType.OnMeetingRecordingStarted -> {
                // Recording events reach only recording listeners; no other group is told.
                recordingEventsListeners.toList().forEach {
                    it.onMeetingRecordingStarted()
                }
            }
            is DyteEventType.OnMeetingRecordingStopped -> {
                // The stopped event is delivered as onMeetingRecordingEnded.
                recordingEventsListeners.toList().forEach {
                    it.onMeetingRecordingEnded()
                }
            }
            is DyteEventType.OnMeetingRecordingError -> {
                // The error from the event is passed unchanged to onMeetingRecordingStopError.
                recordingEventsListeners.toList().forEach {
                    it.onMeetingRecordingStopError(eventType.error)
                }
            }
            is DyteEventType.OnMeetingRecordingStateUpdate -> {
                // The new state comes from the event.
                recordingEventsListeners.toList().forEach {
                    it.onMeetingRecordingStateUpdated(eventType.state)
                }
            }
            is DyteEventType.OnMeetingMessagesReceived -> {
                // The full message list comes from the event here, while the single-message branch
                // below takes its list from chatController.
                chatEventsListeners.toList().forEach {
                    it.onChatUpdates(eventType.messages)
                }
            }
            is DyteEventType.OnNewMeetingMessageReceived -> {
                chatEventsListeners.toList().forEach {
                    it.onNewChatMessage(eventType.message)
                    // getMessages is called once per listener, after that listener's
                    // onNewChatMessage returns.
                    it.onChatUpdates(controllerContainer.chatController.getMessages())
                }
            }
            is DyteEventType.OnMeetingPollsReceived -> {
                pollEventsListeners.toList().forEach {
                    // The full poll list comes from the event here.
                    it.onPollUpdates(eventType.polls)
                }
            }
            is DyteEventType.OnNewMeetingPollReceived -> {
                pollEventsListeners.toList().forEach {
                    it.onNewPoll(eventType.poll)
                    // The poll list is read from pollsController for each listener after
                    // onNewPoll.
                    it.onPollUpdates(controllerContainer.pollsController.polls)
                }
            }
            is DyteEventType.OnCameraDisconnected -> {
                // The camera is stopped once, whether any camera listener is registered or not.
                (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.onCameraStreamKilled()
                controllerContainer.platformUtilsProvider.mediaUtils
                    .onCameraClosed()  // Also stop the camera at platform level
                // Listeners are told only after both shutdown calls above return, so they see the
                // camera already closed.
                cameraEventsListeners.toList().forEach {
                    it.onCameraDisconnected()
                }
            }
            is DyteEventType.OnCameraClosed -> {
            }
            is DyteEventType.OnCameraError -> {
                // Same shutdown as the disconnect case, followed by the error message.
                (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.onCameraStreamKilled()
                controllerContainer.platformUtilsProvider.mediaUtils.onCameraClosed()
                cameraEventsListeners.toList().forEach {
                    // The event's message is passed to each camera listener after shutdown.
                    it.onCameraError(eventType.message)
                }
            }
            is DyteEventType.OnCameraFreezed -> {
                // A freeze only notifies; unlike disconnect and error, no shutdown call is made.
                cameraEventsListeners.toList().forEach {
                    it.onCameraFreezed(eventType.message)
                }
            }
            is DyteEventType.OnCameraOpening -> {
                cameraEventsListeners.toList().forEach {
                    // Notify-only, passing the event's message.
                    it.onCameraOpening(eventType.message)
                }
            }
            is DyteEventType.OnFirstFrameAvailable -> {
                cameraEventsListeners.toList().forEach {
                    // Notify-only with no payload.
                    it.onFirstFrameAvailable()
                }
            }
            is DyteEventType.OnMicrophoneInitError -> {
                // Microphone init, start and general errors map one to one onto separate
                // callbacks, and none of these branches stops the audio track.
                microphoneEventsListeners.toList().forEach {
                    it.onAudioTrackInitError(eventType.message)
                }
            }
            is DyteEventType.OnMicrophoneStartError -> {
                microphoneEventsListeners.toList().forEach {
                    it.onAudioTrackStartError(eventType.message)
                }
            }
            is DyteEventType.OnMicrophoneError -> {
                microphoneEventsListeners.toList().forEach {
                    it.onAudioTrackError(eventType.message)
                }
            }
            is DyteEventType.OnAudioDevicesChanged -> {
                selfEventsListeners.toList().forEach {
                    // No device list is passed; listeners must query it themselves.
                    it.onAudioDevicesUpdated()
                }
            }
            is DyteEventType.OnProximityChanged -> {
                selfEventsListeners.toList().forEach {
                    // isNear comes from the event.
                    it.onProximityChanged(eventType.isNear)
                }
            }
            is DyteEventType.OnMeetingRoomDisconnected -> {
                roomEventsListeners.toList().forEach {
                    // Room listeners only, with no payload.
                    it.onMeetingRoomDisconnected()
                }
            }

            is DyteEventType.OnPluginEnabled -> {
                pluginEventsListeners.toList().forEach {
                    // Plugin listeners hear the activation first; data listeners then get
                    // pluginsController's active plugin list.
                    it.onPluginActivated(eventType.plugin)
                }

                dataUpdateListeners.toList().forEach {
                    it.onPluginsUpdates(controllerContainer.pluginsController.activePlugins)
                }
            }

            is DyteEventType.OnPluginDisabled -> {
                pluginEventsListeners.toList().forEach {
                    // Same order as activation: plugin listeners first, then the active list to
                    // data listeners.
                    it.onPluginDeactivated(eventType.plugin)
                }

                dataUpdateListeners.toList().forEach {
                    it.onPluginsUpdates(controllerContainer.pluginsController.activePlugins)
                }
            }

            is DyteEventType.OnPluginMessage -> {
                pluginEventsListeners.toList().forEach {
                    // The message is forwarded as received in the event.
                    it.onPluginMessage(eventType.message)
                }
            }
            is DyteEventType.OnPluginFileRequest -> {
                pluginEventsListeners.toList().forEach {
                    // The event's plugin is forwarded to each plugin listener.
                    it.onPluginFileRequest(eventType.plugin)
                }
            }
            is DyteEventType.OnHostKicked -> {
                selfEventsListeners.toList().forEach {
                    // Being kicked reaches self listeners as onRemovedFromMeeting.
                    it.onRemovedFromMeeting()
                }
            }

            is DyteEventType.OnWaitListPeerJoined -> {
                // Waitlist listeners hear the specific change first, then participant listeners
                // get the room list read from participantController.
                waitlistEventsListeners.toList().forEach {
                    it.onWaitListParticipantJoined(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }

            is DyteEventType.OnWaitListPeerAccepted -> {
                // Same two-stage fan-out as a waitlist join, for an accepted participant.
                waitlistEventsListeners.toList().forEach {
                    it.onWaitListParticipantAccepted(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }

            is DyteEventType.OnWaitListPeerClosed -> {
                // Same two-stage fan-out, for a closed waitlist entry.
                waitlistEventsListeners.toList().forEach {
                    it.onWaitListParticipantClosed(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }

            is DyteEventType.OnWaitListPeerRejected -> {
                // Same two-stage fan-out, for a rejected participant.
                waitlistEventsListeners.toList().forEach {
                    it.onWaitListParticipantRejected(eventType.participant)
                }
                participantEventsListeners.toList().forEach {
                    it.onUpdate(controllerContainer.participantController.meetingRoomParticipants)
                }
            }

            is DyteEventType.OnSelfWaitListStatusUpdate -> {
                selfEventsListeners.toList().forEach {
                    // The status is read from the self object, not from the event.
                    it.onWaitListStatusUpdate(controllerContainer.selfController.self.waitListStatus)
                    it.onUpdate(controllerContainer.selfController.self)
                }
            }

                is DyteEventType.OnSelfStageStatusUpdate -> {
                    selfEventsListeners.toList().forEach {
                        // The stage status is read from stageController, while onUpdate gets the
                        // self object.
                        it.onStageStatusUpdated(controllerContainer.stageController.stageStatus)
                        it.onUpdate(controllerContainer.selfController.self)
                    }
                }

            is DyteEventType.OnWebinarPresentRequest -> {
                webinarEventsListeners.toList().forEach {
                    // No payload; the request is for the local participant.
                    it.onPresentRequestReceived()
                }
            }
            is DyteEventType.OnWebinarPresentRequestAccepted -> {
                webinarEventsListeners.toList().forEach {
                    // Present-request branches pass the event's presentParticipant unchanged.
                    it.onPresentRequestAccepted(eventType.presentParticipant)
                }
            }
            is DyteEventType.OnWebinarPresentRequestClosed -> {
                webinarEventsListeners.toList().forEach {
                    it.onPresentRequestClosed(eventType.presentParticipant)
                }
            }
            is DyteEventType.OnWebinarPresentRequestAdded -> {
                webinarEventsListeners.toList().forEach {
                    it.onPresentRequestAdded(eventType.presentParticipant)
                }
            }
            is DyteEventType.OnWebinarPresentRequestRejected -> {
                webinarEventsListeners.toList().forEach {
                    it.onPresentRequestRejected(eventType.presentParticipant)
                }
            }
            is DyteEventType.OnWebinarPresentRequestWithdrawn -> {
                webinarEventsListeners.toList().forEach {
                    it.onPresentRequestWithdrawn(eventType.presentParticipant)
                }
            }
            is DyteEventType.OnWebinarStartedPresenting -> {
                webinarEventsListeners.toList().forEach {
                    // Starting to present arrives as onAddedToStage.
                    it.onAddedToStage()
                }
            }
            is DyteEventType.OnWebinarStoppedPresenting -> {
                webinarEventsListeners.toList().forEach {
                    // Stopped presenting and the removed-from-stage branch below both end in
                    // onRemovedFromStage, so listeners cannot tell the two apart.
                    it.onRemovedFromStage()
                }
            }
            is DyteEventType.OnWebinarRemovedFromStage -> {
                webinarEventsListeners.toList().forEach {
                    it.onRemovedFromStage()
                }
            }


            is DyteEventType.OnParticipantRemovedFromStage -> {
                webinarEventsListeners.toList().forEach {
                    // Concerns another participant, passed from the event, rather than the local
                    // one.
                    it.onParticipantRemovedFromStage(eventType.presentParticipant)
                }
            }

            is DyteEventType.OnLiveStreamStarting -> {
                liveStreamEventsListeners.toList().forEach {
                    // No state snapshot is sent for the starting phase.
                    it.onLiveStreamStarting()
                }
            }
            is DyteEventType.OnLiveStreamStarted -> {
                liveStreamEventsListeners.toList().forEach {
                    // Two passes: all live-stream listeners get the current livestreamData first,
                    // then all get onLiveStreamStarted.
                    it.onLiveStreamStateUpdate(controllerContainer.liveStreamController.livestreamData)
                }
                liveStreamEventsListeners.toList().forEach {
                    it.onLiveStreamStarted()
                }
            }
            is DyteEventType.OnLiveStreamEnding -> {
                liveStreamEventsListeners.toList().forEach {
                    // No state snapshot is sent for the ending phase.
                    it.onLiveStreamEnding()
                }
            }
            is DyteEventType.OnLiveStreamEnded -> {
                liveStreamEventsListeners.toList().forEach {
                    // Same two-pass order as the started branch: state first, then
                    // onLiveStreamEnded.
                    it.onLiveStreamStateUpdate(controllerContainer.liveStreamController.livestreamData)
                }
                liveStreamEventsListeners.toList().forEach {
                    it.onLiveStreamEnded()
                }
            }
            is DyteEventType.OnLiveStreamErrored -> {
                liveStreamEventsListeners.toList().forEach {
                    // Same two-pass order: state first, then onLiveStreamErrored.
                    it.onLiveStreamStateUpdate(controllerContainer.liveStreamController.livestreamData)
                }
                liveStreamEventsListeners.toList().forEach {
                    it.onLiveStreamErrored()
                }
            }
            is DyteEventType.OnViewerCountUpdated -> {
                liveStreamEventsListeners.toList().forEach {
                    // The count comes from the event.
                    it.onViewerCountUpdated(eventType.count)
                }
            }
            is DyteEventType.OnStageCountUpdated -> {
                liveStreamEventsListeners.toList().forEach {
                    // Stage counts go to live-stream listeners, not to the stage listeners in
                    // webinarEventsListeners.
                    it.onStageCountUpdated(eventType.count)
                }
            }
            is DyteEventType.OnStageRequestsUpdated -> {
                webinarEventsListeners.toList().forEach {
                    // Stage requests go to webinarEventsListeners with the list from the event.
                    it.onStageRequestsUpdated(eventType.requests)
                }
            }

            is DyteEventType.OnLivestreamUpdate -> {
                dataUpdateListeners.toList().forEach {
                    // This update goes to data listeners, not to live-stream listeners.
                    it.onLivestreamUpdate(controllerContainer.liveStreamController.livestreamData)
                }
            }

            is DyteEventType.OnMetaUpdate -> {
                dataUpdateListeners.toList().forEach {
                    // All four values are read from metaController per listener; meetingType is
                    // passed as its name string.
                    it.onMetaUpdate(
                        controllerContainer.metaController.roomName,
                        controllerContainer.metaController.meetingTitle,
                        controllerContainer.metaController.meetingStartedTimestamp,
                        controllerContainer.metaController.meetingType.name
                    )
                }
            }

            is DyteEventType.OnConnectingToMeetingRoom -> {
                roomEventsListeners.toList().forEach {
                    // Connection and reconnection states go only to room listeners, each with no
                    // payload.
                    it.onConnectingToMeetingRoom()
                }
            }
            is DyteEventType.OnConnectedToMeetingRoom -> {
                roomEventsListeners.toList().forEach {
                    it.onConnectedToMeetingRoom()
                }
            }
            is DyteEventType.OnDisconnectedFromMeetingRoom -> {
                roomEventsListeners.toList().forEach {
                    it.onDisconnectedFromMeetingRoom()
                }
            }
            is DyteEventType.OnMeetingRoomConnectionFailed -> {
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomConnectionFailed()
                }
            }
            is DyteEventType.OnReconnectingToMeetingRoom -> {
                roomEventsListeners.toList().forEach {
                    it.onReconnectingToMeetingRoom()
                }
            }
            is DyteEventType.OnReconnectedToMeetingRoom -> {
                roomEventsListeners.toList().forEach {
                    it.onReconnectedToMeetingRoom()
                }
            }
            is DyteEventType.OnMeetingRoomReconnectionFailed -> {
                roomEventsListeners.toList().forEach {
                    it.onMeetingRoomReconnectionFailed()
                }
            }
            is DyteEventType.OnRoomMessage -> {
                selfEventsListeners.toList().forEach {
                    // Room messages reach self listeners only.
                    it.onRoomMessage(eventType.message)
                }
            }
        }
    }

    /**
     * The contains check uses equals, so two distinct listener objects that compare equal count as
     * one.
     */
    override fun addSelfEventListener(selfEventListener: DyteSelfEventsListener) {
        if (selfEventsListeners.contains(selfEventListener)) {
            return
        }
        selfEventsListeners.add(selfEventListener)
    }

    override fun removeSelfEventListener(selfEventListener: DyteSelfEventsListener) {
        // ArrayList.remove drops the first equal element and does nothing if the listener is
        // absent.
        selfEventsListeners.remove(selfEventListener)
    }

    override fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        // No duplicate check: adding the same listener again makes it receive each room event
        // twice.
        roomEventsListeners.add(roomEventsListener)
    }

    override fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        // Removes one occurrence only; a listener added twice stays registered once.
        if (roomEventsListeners.contains(roomEventsListener)) {
            roomEventsListeners.remove(roomEventsListener)
        }
    }

    override fun addParticipantEventListener(participantEventsListener: DyteParticipantEventsListener) {
        // No duplicate check, unlike addSelfEventListener.
        participantEventsListeners.add(participantEventsListener)
    }

    override fun removeParticipantEventListener(participantEventsListener: DyteParticipantEventsListener) {
        // Removes one occurrence only.
        if (participantEventsListeners.contains(participantEventsListener)) {
            participantEventsListeners.remove(participantEventsListener)
        }
    }

    override fun addCameraEventListener(cameraEventsListener: DyteCameraEventsListener) {
        // No duplicate check.
        cameraEventsListeners.add(cameraEventsListener)
    }

    override fun removeCameraEventListener(cameraEventsListener: DyteCameraEventsListener) {
        // Removes one occurrence only.
        if (cameraEventsListeners.contains(cameraEventsListener)) {
            cameraEventsListeners.remove(cameraEventsListener)
        }
    }

    override fun addMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        // No duplicate check.
        microphoneEventsListeners.add(microphoneEventsListener)
    }

    override fun removeMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        // Removes one occurrence only.
        if (microphoneEventsListeners.contains(microphoneEventsListener)) {
            microphoneEventsListeners.remove(microphoneEventsListener)
        }
    }

    override fun addPermissionEventListener(permissionEventsListener: DytePermissionEventsListener) {
        // No duplicate check.
        permissionEventsListeners.add(permissionEventsListener)
    }

    override fun removePermissionEventListener(permissionEventsListener: DytePermissionEventsListener) {
        // Removes one occurrence only.
        if (permissionEventsListeners.contains(permissionEventsListener)) {
            permissionEventsListeners.remove(permissionEventsListener)
        }
    }

    override fun addPluginEventListener(pluginEventsListener: DytePluginEventsListener) {
        // No duplicate check.
        pluginEventsListeners.add(pluginEventsListener)
    }

    override fun removePluginEventListener(pluginEventsListener: DytePluginEventsListener) {
        // Removes one occurrence only.
        if (pluginEventsListeners.contains(pluginEventsListener))
            pluginEventsListeners.remove(pluginEventsListener)
    }

    override fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        // No duplicate check.
        liveStreamEventsListeners.add(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        // Removes one occurrence only.
        if (liveStreamEventsListeners.contains(liveStreamEventsListener)) {
            liveStreamEventsListeners.remove(liveStreamEventsListener)
        }
    }

    override fun addWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        // Duplicates are skipped, so one remove fully unregisters.
        if (waitlistEventsListeners.contains(waitlistEventsListener)) {
            return
        }
        waitlistEventsListeners.add(waitlistEventsListener)
    }

    override fun removeWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        // Removes the listener if present.
        if (waitlistEventsListeners.contains(waitlistEventsListener)) {
            waitlistEventsListeners.remove(waitlistEventsListener)
        }
    }

    override fun addWebinarEventListener(webinarEventsListener: DyteStageEventListener) {
        // Duplicates are skipped.
        if (webinarEventsListeners.contains(webinarEventsListener)) {
            return
        }
        webinarEventsListeners.add(webinarEventsListener)
    }

    override fun removeWebinarEventListener(webinarEventsListener: DyteStageEventListener) {
        // Removes the listener if present.
        if (webinarEventsListeners.contains(webinarEventsListener)) {
            webinarEventsListeners.remove(webinarEventsListener)
        }
    }

    /**
     * Builds a fresh list instead of mutating the stored one. Example: with "p1" mapped to [A],
     * adding A again yields [A]; adding B yields [A, B].
     */
    override fun addParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    ) {
        // Null when nothing was ever registered under this id.
        val listeners = participantUpdateListeners[dyteMeetingParticipant.id]
        val arr = ArrayList<DyteParticipantUpdateListener>()
        if (listeners == null) {
            arr.add(dyteParticipantUpdateListener)
        } else {
            arr.addAll(listeners)
            if (!listeners.contains(dyteParticipantUpdateListener)) {
                arr.add(dyteParticipantUpdateListener)
            }
        }
        // The new list replaces the entry, so a list reference taken earlier keeps its old
        // contents.
        participantUpdateListeners[dyteMeetingParticipant.id] = arr
    }

    /**
     * Unlike add, this mutates the stored list in place and keeps the key even when the list
     * becomes empty; an unknown id is a no-op.
     */
    override fun removeParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    ) {
        val listeners = participantUpdateListeners[dyteMeetingParticipant.id]
        listeners?.remove(dyteParticipantUpdateListener)
    }

    /**
     * Stores an empty list rather than removing the key, so later dispatches find the entry and
     * call nobody, and a later add starts from that empty list.
     */
    override fun removeParticipantUpdateListeners(dyteMeetingParticipant: DyteMeetingParticipant) {
        participantUpdateListeners[dyteMeetingParticipant.id] = ArrayList()
    }

    override fun addChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        // Duplicates are skipped.
        if (chatEventsListeners.contains(chatEventsListener))
            return
        chatEventsListeners.add(chatEventsListener)
    }

    override fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        // Removes the listener if present.
        chatEventsListeners.remove(chatEventsListener)
    }

    override fun addPollEventsListener(pollEventsListener: DytePollEventsListener) {
        // Duplicates are skipped.
        if (pollEventsListeners.contains(pollEventsListener)) {
            return
        }
        pollEventsListeners.add(pollEventsListener)
    }

    override fun removePollEventsListener(pollEventsListener: DytePollEventsListener) {
        // Removes the listener if present.
        pollEventsListeners.remove(pollEventsListener)
    }

    override fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        // Duplicates are skipped.
        if (recordingEventsListeners.contains(recordingEventsListener))
            return
        recordingEventsListeners.add(recordingEventsListener)
    }

    override fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        // Removes the listener if present.
        recordingEventsListeners.remove(recordingEventsListener)
    }

    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        // No duplicate check.
        dataUpdateListeners.add(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        // Removes one occurrence only.
        dataUpdateListeners.remove(dataUpdateListener)
    }

    /**
     * Empties the self, room, participant, camera, microphone, permission and plugin lists and the
     * per-participant map.
     */
    override fun dispose() {
        selfEventsListeners.clear()
        roomEventsListeners.clear()
        participantEventsListeners.clear()
        cameraEventsListeners.clear()
        microphoneEventsListeners.clear()
        permissionEventsListeners.clear()
        pluginEventsListeners.clear()
        // Removes every id key, unlike removeParticipantUpdateListeners, which leaves the key with
        // an empty list; later lookups return null until a listener is added again.
        participantUpdateListeners.clear()
    }
}
