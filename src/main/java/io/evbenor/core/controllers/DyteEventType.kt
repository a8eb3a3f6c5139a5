/*
 * Defines a closed set of meeting events as a sealed class. Each variant is either a singleton
 * object, for an event that carries no data, or a small class that carries the participant,
 * message, exception, count or state the event concerns. Because the hierarchy is sealed, a `when`
 * over a DyteEventType value can be exhaustive without an else branch, and adding a variant makes
 * every such `when` handle it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.models.WaitListStatus

import kotlinx.serialization.json.JsonObject

/**
 * Payload variants are plain classes, not data classes, so two instances with equal fields are not
 * equal and get no generated copy or toString. Match them by type with `is`; the object variants
 * can also be matched by identity.
 */
sealed class DyteEventType {


    // Meeting Room

    object OnMeetingRoomInitStarted : DyteEventType()

    object OnMeetingRoomInitCompleted : DyteEventType()

    /**
     * The cause is a general Exception, so any subtype can arrive and must be inspected by the
     * handler if the kind of failure matters.
     */
    class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()

    object OnMeetingRoomLeave : DyteEventType()

    object OnMeetingRoomLeaveStarted : DyteEventType()


    object OnMeetingRoomDisconnected: DyteEventType()

    object OnMeetingRoomJoinStarted : DyteEventType()

    class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()

    object OnMeetingRoomJoinedWithoutCameraPermission : DyteEventType()

    object OnMeetingRoomJoinedWithoutMicPermission : DyteEventType()

    /**
     * isReconnected defaults to false, so OnMeetingStateChanged(s) reads back isReconnected as
     * false; a sender must pass true explicitly.
     */
    class OnMeetingStateChanged(val state: String, val isReconnected: Boolean = false) : DyteEventType()


    // Peers

    class OnPeerJoin(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    class OnPeerLeft(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    /**
     * Screen share start and end carry a screen-share participant type rather than the joined
     * participant type used by most peer variants.
     */
    class OnPeerScreenShareStarted(val participant: DyteScreenShareMeetingParticipant) :
        DyteEventType()

    class OnPeerScreenShareEnded(val participant: DyteScreenShareMeetingParticipant) :
        DyteEventType()

    class OnPeerAudioUpdate(val participant: DyteMeetingParticipant) : DyteEventType()

    class OnPeerVideoUpdate(val participant: DyteMeetingParticipant) : DyteEventType()

    class OnPeerPinned(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    class OnPeerUnpinned(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    class OnPeerUpdate(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    class OnActiveParticipantsChanged(val activeParticipants: List<DyteJoinedMeetingParticipant>) : DyteEventType()

    // Participants

    class OnParticipantsUpdate(val participant: DyteRoomParticipants) : DyteEventType()

    /**
     * The four waitlist variants share one payload type and differ only in which transition they
     * name.
     */
    class OnWaitListPeerJoined(val participant: DyteWaitlistedParticipant) : DyteEventType()

    class OnWaitListPeerAccepted(val participant: DyteWaitlistedParticipant) : DyteEventType()

    class OnWaitListPeerRejected(val participant: DyteWaitlistedParticipant) : DyteEventType()

    class OnWaitListPeerClosed(val participant: DyteWaitlistedParticipant) : DyteEventType()

    // Local User

    class OnSelfWaitListStatusUpdate(val status: WaitListStatus) : DyteEventType()

    /**
     * StageStatus is not imported, and neither is DyteRecordingState below, so both resolve from
     * this same package.
     */
    class OnSelfStageStatusUpdate(val status: StageStatus) : DyteEventType()

    /**
     * The self audio, video and general update variants carry no payload, so a handler learns only
     * that something changed.
     */
    object OnSelfAudioUpdate : DyteEventType()

    object OnSelfVideoUpdate : DyteEventType()

    object OnSelfUpdate : DyteEventType()

    // Active Speaker


    class OnActiveSpeakerChanged(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    object OnNoActiveSpeaker : DyteEventType()

    // Audio Devices

    object OnAudioDevicesChanged : DyteEventType()

    // Proximity

    class OnProximityChanged(val isNear: Boolean) : DyteEventType()

    // Recording

    object OnMeetingRecordingStarted : DyteEventType()

    object OnMeetingRecordingStopped : DyteEventType()

    class OnMeetingRecordingError(val error: Exception) : DyteEventType()

    class OnMeetingRecordingStateUpdate(val state: DyteRecordingState) : DyteEventType()

    // Polls

    class OnMeetingPollsReceived(val polls: List<DytePollMessage>) : DyteEventType()

    class OnNewMeetingPollReceived(val poll: DytePollMessage) : DyteEventType()

    // Chats

    class OnMeetingMessagesReceived(val messages: List<DyteChatMessage>) : DyteEventType()

    class OnNewMeetingMessageReceived(val message: DyteChatMessage) : DyteEventType()

    // Errors

    class OnCameraError(val message: String?) : DyteEventType()

    /**
     * Camera variants take a nullable message, so handlers must accept null, while the microphone
     * variants below require a non-null String.
     */
    object OnCameraDisconnected : DyteEventType()

    class OnCameraFreezed(val message: String?) : DyteEventType()

    class OnCameraOpening(val message: String?) : DyteEventType()

    object OnFirstFrameAvailable : DyteEventType()

    object OnCameraClosed : DyteEventType()

    class OnMicrophoneInitError(val message: String) : DyteEventType()

    class OnMicrophoneStartError(val message: String) : DyteEventType()

    class OnMicrophoneError(val message: String) : DyteEventType()

    object OnHostKicked : DyteEventType()

    // Plugins

    class OnPluginEnabled(val plugin: DytePlugin) : DyteEventType()

    class OnPluginDisabled(val plugin: DytePlugin) : DyteEventType()

    /**
     * Carries a raw JsonObject with no DytePlugin attached, unlike the enable, disable and file
     * request variants, so the handler must parse its structure itself.
     */
    class OnPluginMessage(val message: JsonObject) : DyteEventType()

    class OnPluginFileRequest(val plugin: DytePlugin): DyteEventType()

    // Web Seminar

    object OnWebinarPresentRequest : DyteEventType()

    object OnWebinarStoppedPresenting : DyteEventType()

    object OnWebinarRemovedFromStage : DyteEventType()

    object OnWebinarStartedPresenting : DyteEventType()

    /**
     * Every present request variant, and OnParticipantRemovedFromStage, names its payload
     * presentParticipant.
     */
    class OnWebinarPresentRequestAdded(val presentParticipant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestClosed(val presentParticipant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestAccepted(val presentParticipant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestRejected(val presentParticipant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestWithdrawn(val presentParticipant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnParticipantRemovedFromStage(val presentParticipant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    // Live stream

    object OnLiveStreamStarting : DyteEventType()

    object OnLiveStreamStarted : DyteEventType()

    object OnLiveStreamEnding : DyteEventType()

    object OnLiveStreamEnded : DyteEventType()

    object OnLiveStreamErrored : DyteEventType()

    /**
     * Viewer and stage counts are plain Int values with no range check here, so nothing in the
     * type rules out a negative count.
     */
    class OnViewerCountUpdated(val count: Int) : DyteEventType()

    class OnStageCountUpdated(val count: Int) : DyteEventType()

    class OnStageRequestsUpdated(val requests: List<DyteJoinedMeetingParticipant>) : DyteEventType()

    object OnLivestreamUpdate : DyteEventType()

    object OnMetaUpdate : DyteEventType()


    // Socket
    object OnConnectingToMeetingRoom : DyteEventType()

    object OnConnectedToMeetingRoom : DyteEventType()

    object OnDisconnectedFromMeetingRoom : DyteEventType()

    /**
     * Both failure variants in the socket group are objects and carry no exception, unlike
     * OnMeetingRoomJoinFailed.
     */
    object OnMeetingRoomConnectionFailed : DyteEventType()

    object OnReconnectingToMeetingRoom : DyteEventType()

    object OnReconnectedToMeetingRoom : DyteEventType()

    object OnMeetingRoomReconnectionFailed : DyteEventType()


    // Signaling
    class OnRoomMessage(val message: String) : DyteEventType()


}
