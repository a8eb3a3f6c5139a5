package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.serialization.json.JsonObject

/**
 * Controllers responsible for tracking the dyte room participants.
 */
internal interface IParticipantController {

    /**
     * Helper data structure to get the room participants. This class will keep track of all the remote peers.
     */
    val meetingRoomParticipants: DyteRoomParticipants

    /**
     * Local value of the pinned joined participant.
     */
    val pinnedParticipant: DyteJoinedMeetingParticipant?

    /**
     * Current active speaker, if any.
     */
    val activeSpeaker: DyteJoinedMeetingParticipant?

    /**
     * Information about what participants are being displayed in the grid
     */
    val gridInfo: GridInfo

    /**
     * Peer ids of the participants currently active in the grid when using Hive.
     */
    var currentActiveGridParticipantsHive: MutableSet<String>

    /**
     * Helper value to get current page number
     */
    val currentPageNumber: Int

    /**
     * Handles the room state.
     */
    fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel)

    /**
     * Handles the join room payload, separately from handleRoomState.
     */
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)

    /**
     * When a new peer has joined the room.
     */
    fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser)

    /**
     * When a peer has left the room.
     */
    fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel)

    /**
     * A joined peer has muted their video.
     */
    fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel)

    /**
     * A joined peer has unmuted their video.
     */
    fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel)

    /**
     * Remove their video streams.
     */
    fun onParticipantVideoMuted(participant: DyteMeetingParticipant)

    /**
     * Add their video stream.
     */
    fun onParticipantVideoUnmuted(
        participant: DyteMeetingParticipant,
        videoTrack: VideoStreamTrack
    )

    /**
     * When a participant in the room calls mute
     */
    fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel)

    /**
     * When a unmute is successful.
     */
    fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel)

    /**
     * Only one pinned participant is kept, since pinnedParticipant is a single nullable value.
     */
    fun onPeerPinned(webSocketPeerPinnedModel: WebSocketPeerPinnedModel)

    /**
     * Takes no argument because at most one participant is pinned at a time.
     */
    fun onPeerUnpinned()

    /**
     * Calls when an active speaker is broadcast in the room.
     */
    fun onActiveSpeaker(id: String)

    /**
     * Counterpart of onActiveSpeaker, for when no speaker is broadcast.
     */
    fun onNoActiveSpeaker()

    /**
     * When a participant starts their screen share.
     */
    fun onPeerScreenShareStarted(
        participant: DyteScreenShareMeetingParticipant,
        screenshareTrack: VideoStreamTrack
    )

    /**
     * When a participant stops their screen sharing.
     */
    fun onPeerScreenSharedEnded(participant: DyteScreenShareMeetingParticipant)

    /**
     * This is triggered with the updated peers in the room grid.
     */
    fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel)

    /**
     * This is called with Peer Id and priority values.
     */
    fun onSelectedPeersDiff(entries: List<PeerWithPriority>)

    /**
     * Updates any information about the page.
     */
    suspend fun setPage(newPageNumber: Int)

    /**
     * Called when the local participant has joined.
     */
    fun onSelfJoined()

    /**
     * Returns null when no view is available for this participant, whereas getScreenShareView
     * always returns a view.
     */
    fun getVideoView(dyteMeetingParticipant: DyteJoinedMeetingParticipant): VideoView?

    fun getScreenShareView(dyteMeetingParticipant: DyteScreenShareMeetingParticipant): VideoView

    /**
     * Same type as gridInfo; describes the paging of the grid.
     */
    val gridPagesInfo: GridInfo

    /**
     * Updates the active participants from the given peers and their priorities.
     */
    fun updateActiveParticipantsWithPriorities(
        peersWithPriority: List<PeerWithPriority>,
        refresh: Boolean = false
    )

    /**
     * Passing force = true asks for a refresh even when the current Hive grid would otherwise be
     * kept.
     */
    suspend fun refreshGridParticipantsHive(force: Boolean = false)

    /**
     * Updates the active participants on the Hive node from peer IDs; force defaults to false.
     */
    suspend fun updateActiveParticipantsHiveNode(
        peerIds: List<String>,
        force: Boolean = false
    )

    /**
     * Sends data to all other participants
     */
    suspend fun broadcastMessage(payload: JsonObject)

    /**
     * Called when the local participant is taken off the stage.
     */
    fun onRemovedFromStage()
}
