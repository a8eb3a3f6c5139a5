/*
 * Tracks the meeting's participants and keeps the video grid in step with server events, using
 * four lists: joined peers, peers on the current grid page, screen sharers, and hidden peers such
 * as recorders. Socket callbacks for joins, leaves, mutes, pins, active speakers and page or peer
 * selections change these lists and report each change through eventController. Paging keeps self
 * on page 0, asks the server for other pages with GET_PAGE, and rebuilds the grid by diffing
 * against the current one. On a HiveController room node, the grid is also turned into
 * activatePeer/deactivatePeer calls, diffed against currentActiveGridParticipantsHive. init() must
 * run before anything that reads gridInfo, because pagesInfo is lateinit.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.models.DyteSelectedPeers
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketGetPageModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import socket.room.BroadcastMessage
import kotlin.math.ceil

internal class ParticipantController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IParticipantController {
    /**
     * Peer ids last sent to the Hive node as active. updateActiveParticipantsHiveNode and
     * processNewPage diff against this set so they only activate or deactivate peers whose state
     * changed.
     */
    override var currentActiveGridParticipantsHive: MutableSet<String> = mutableSetOf()
    /**
     * Every visible peer in the room, self included once handleRoomJoined or onSelfJoined has run.
     * Peers are kept unique by userId on join but looked up by id everywhere else.
     */
    private val joinedParticipants: ArrayList<DyteJoinedMeetingParticipant> = ArrayList()
    /**
     * The participants shown on the current grid page, in tile order. Every
     * OnActiveParticipantsChanged event is built from this list, de-duplicated by id.
     */
    private val activeParticipants: ArrayList<DyteJoinedMeetingParticipant> = ArrayList()
    /**
     * Participants sharing a screen. onPeerLeft also removes a leaving peer's entry here, so a
     * departure ends its share as well.
     */
    private val screenshareParticipants: ArrayList<DyteScreenShareMeetingParticipant> = ArrayList()
    /**
     * Recorders and hidden peers. They are kept only so onPeerLeft can recognise them; they never
     * enter the joined or active lists and trigger no participant events.
     */
    private val hiddenParticipants: ArrayList<DyteJoinedMeetingParticipant> = ArrayList()
    /**
     * Built from the same list objects this controller changes, plus the waitlist.
     * OnParticipantsUpdate passes it to listeners.
     */
    override val meetingRoomParticipants = DyteRoomParticipants(
        controllerContainer.waitlistController.waitlistedParticipants,
        joinedParticipants,
        activeParticipants,
        screenshareParticipants,
        controllerContainer
    )
    /**
     * Set by onPeerPinned and handleRoomJoined. Cleared by onPeerUnpinned, or by onPeerLeft when
     * the pinned peer leaves.
     */
    private var _pinnedParticipant: DyteJoinedMeetingParticipant? = null
    override val pinnedParticipant: DyteJoinedMeetingParticipant?
        get() = _pinnedParticipant

    /**
     * Null when the last speaker id did not match a joined peer, or after onNoActiveSpeaker.
     */
    private var _activeSpeaker: DyteJoinedMeetingParticipant? = null
    override val activeSpeaker: DyteJoinedMeetingParticipant?
        get() = _activeSpeaker

    /**
     * Priority-ordered peer selection that _refreshGridParticipantsHive reads. Only ids of joined
     * peers are added to it.
     */
    private val selectedPeers: DyteSelectedPeers = DyteSelectedPeers()

    private var pageNumber: Int = 0

    /**
     * Grid capacity used by onSelectedPeers and the Hive refresh. It holds one tile for self, so
     * at most 5 other peers fill the refreshed grid.
     */
    private var maxVideoCount: Int = 6

    private var isLoadingPage = false

    /**
     * Assigned by init() and replaced by updatePageCount. Reading it before init() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pagesInfo: GridInfo

    /**
     * gridInfo and gridPagesInfo both return the same pagesInfo snapshot.
     */
    override val gridInfo: GridInfo
        get() = pagesInfo

    override val gridPagesInfo: GridInfo
        get() = gridInfo

    /**
     * Every page-0-only guard in this class uses this value, not requestedPageNumber.
     */
    override val currentPageNumber: Int
        get() = gridInfo.currentPageNumber

    /**
     * Starts with zero pages on page 0, with no next or previous page. The first updatePageCount
     * call then sees a difference and emits an update.
     */
    override fun init() {
        pagesInfo = GridInfo(0, 0, false, false)
    }

    /**
     * Both view getters hand the call straight to the platform video utils. onPeerLeft and
     * onPeerScreenSharedEnded later call destroyView on those utils.
     */
    override fun getVideoView(dyteMeetingParticipant: DyteJoinedMeetingParticipant) =
        controllerContainer.platformUtilsProvider.videoUtils
            .getVideoView(dyteMeetingParticipant)

    override fun getScreenShareView(dyteMeetingParticipant: DyteScreenShareMeetingParticipant) =
        controllerContainer.platformUtilsProvider.videoUtils
            .getScreenShareView(dyteMeetingParticipant)

    /**
     * Handles one peer from a join event or a room snapshot. It files the peer as hidden, or adds
     * it to the joined list, updates the page count, emits OnPeerJoin, and then either puts the
     * peer straight onto the first page or re-fetches the current page.
     */
    override fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        val participant = getDyteParticipant(meetingPeerUser)
        // A hidden or recorder peer returns early: no join event, no page count change. A recorder
        // also tells recordingController that recording has a peer.
        if (participant.flags.hiddenParticipant || participant.flags.recorder) {
            // Users that have no place in lists of participants
            hiddenParticipants.add(participant)
            if (participant.flags.recorder) {
                controllerContainer.recordingController.onRecordingPeerJoined()
            }
            return
        }

        // keep track of all peers in the room
        if (!joinedParticipants.any { it.userId == participant.userId }) {
            // Duplicate joins with the same userId are ignored here, but the join event below
            // still fires for them.
            joinedParticipants.add(participant)
        }

        // notify the page count change
        updatePageCount()

        // push the join event
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerJoin(participant))

        // update the active grid
        if (joinedParticipants.size < controllerContainer.presetController.getMaxVideoCount() &&
            !participant.flags.webinarHiddenParticipant
        ) {
            // The grid has room while the joined count, self included, is below the preset's
            // maximum. For example, with a maximum of 6 and 5 peers joined, the peer goes straight
            // into activeParticipants.
            if (!activeParticipants.any { it.userId == participant.userId }) {
                activeParticipants.add(participant)
            }
            // Regardless it's always the all joined participants
            // as it's the first page
            controllerContainer.eventController
                .triggerEvent(
                    DyteEventType.OnActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
                )
        } else {
            // A full grid, or a webinar-hidden peer, leaves placement to the server: the current
            // page is requested again on the serial scope.
            serialScope.launch {
                // re-fetch currentPage
                setPage(gridPagesInfo.currentPageNumber)
            }
        }
    }

    /**
     * Resolves the leaving peer by id, first among joined peers and then among hidden ones. It
     * removes the peer from every list, clears the peer's screen share, view and pin, and emits
     * the matching events. A peer found in neither list causes no change.
     */
    override fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        // check if hidden participant left
        var isHiddenParticipantLeft = false
        // if we could not find the left user in our joinedParticipants list it can only be
        // one of the hidden participants
        // lets check if it was the recorder first
        var leftUser = joinedParticipants.firstOrNull { it.id == webSocketPeerLeftModel.id }

        // if leftUser is null look among the hidden participants
        if (leftUser == null) {
            // A hidden peer that leaves only updates the hidden list and, for a recorder, the
            // recording state. It produces no participant events.
            val hiddenParticipant = hiddenParticipants.firstOrNull { participant ->
                participant.id == webSocketPeerLeftModel.id
            }
            hiddenParticipant?.let {
                if (it.flags.recorder) {
                    controllerContainer.recordingController.onRecordingPeerLeft()
                }
                hiddenParticipants.remove(it)
                isHiddenParticipantLeft = true
            }
            leftUser = hiddenParticipant
        }
        var refreshGridHive = false
        // Checked before any removal, because the peer is about to be taken out of
        // activeParticipants. Only a departure from the first page calls for a Hive grid refresh.
        if (activeParticipants.any { it.id == leftUser?.id } && currentPageNumber == 0) {
            refreshGridHive = true
        }
        // The leftUser null check also makes leftUser smart-cast to non-null in this block.
        if (!isHiddenParticipantLeft && leftUser != null) {
            val sharingScreen = screenshareParticipants.firstOrNull { it.id == leftUser.id }
            sharingScreen?.let {
                screenshareParticipants.remove(it)
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPeerScreenShareEnded(
                        it
                    )
                )
            }
            // Events from here come in this order: screen share ended, active participants
            // changed, participants update (if the page info changed), peer unpinned, and finally
            // peer left.
            joinedParticipants.remove(leftUser)
            controllerContainer.platformUtilsProvider.videoUtils.destroyView(leftUser)
            val removedFromActive = activeParticipants.removeAll { it.id == leftUser?.id }
            if (removedFromActive) {
                // ensure that self is always displayed in the active participants
                if (activeParticipants.none {
                        it.id == controllerContainer.selfController.self.id
                    }
                ) {
                    // Self is put back at the end of the grid if the removal left it out, so the
                    // grid is not emptied of self.
                    activeParticipants.add(controllerContainer.selfController.self)
                }
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnActiveParticipantsChanged(
                        activeParticipants.distinctBy {
                            it.id
                        }
                    )
                )
            }
            // Runs after the joined list shrinks, so page counts and next or previous flags match
            // the new size.
            updatePageCount()
            // pinnedParticipant is read before it is cleared, so the unpin event carries the
            // participant that was pinned.
            if (leftUser.id == pinnedParticipant?.id) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPeerUnpinned(requireNotNull(pinnedParticipant))
                )
                _pinnedParticipant = null
            }
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPeerLeft(
                    leftUser
                )
            )
        }
        if (
            controllerContainer.roomNodeController is HiveController &&
            refreshGridHive
        ) {
            // The Hive refresh runs later on the serial scope and refills the empty tile from the
            // selection or from joined peers.
            serialScope.launch {
                _refreshGridParticipantsHive()
            }
        }
    }

    /**
     * Rebuilds GridInfo from the joined count and the preset's maximum video count. An
     * OnParticipantsUpdate event fires only when the result differs from the stored value. The
     * default keeps the current page; processNewPage passes the page it just loaded.
     */
    private fun updatePageCount(currentPageNumber: Int = gridPagesInfo.currentPageNumber) {
        // Note: We exclude "me" from the participants list for the minimum of
        // 2 pages
        val pageCount =
            if (joinedParticipants.size - 1 >= controllerContainer.presetController.getMaxVideoCount()) {
                // With a maximum of 6: 6 joined gives 5 >= 6, false, so 1 page. 7 joined gives
                // ceil(7/6) + 1 = 3 pages. 13 joined gives ceil(13/6) + 1 = 4 pages.
                ceil(((joinedParticipants.size).toFloat()) / controllerContainer.presetController.getMaxVideoCount()).toInt() + 1
            } else {
                1
            }

        // isNextPagePossible is true while currentPageNumber < pageCount - 1. With 3 pages, page 1
        // has both a next and a previous page.
        val newGridInfo = gridPagesInfo.copy(
            pageCount = pageCount,
            currentPageNumber = currentPageNumber,
            isNextPagePossible = currentPageNumber < pageCount - 1,
            isPreviousPagePossible = currentPageNumber > 0
        )
        // this is to make sure we dont trigger unnecessary events
        if (newGridInfo != gridPagesInfo) {
            // GridInfo is compared by value here, as copy() implies a data class, so repeated
            // calls with no real change stay silent.
            pagesInfo = newGridInfo
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnParticipantsUpdate(meetingRoomParticipants)
            )
        }
    }

    /**
     * Mute events for peer ids missing from the joined list, such as hidden peers, are dropped
     * without an event.
     */
    override fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        joinedParticipants.firstOrNull {
            it.id == webSocketPeerMuteModel.peerId
        }?.apply {
            _audioEnabled = false
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPeerAudioUpdate(
                    this
                )
            )
        }
    }

    /**
     * Same lookup as onPeerAudioMuted, setting the flag back to true and emitting the same update
     * event.
     */
    override fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        joinedParticipants.firstOrNull {
            it.id == webSocketPeerMuteModel.peerId
        }?.apply {
            _audioEnabled = true
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPeerAudioUpdate(
                    this
                )
            )
        }
    }

    /**
     * Handles a closed consumer. A null consumer id makes requireNotNull throw
     * IllegalArgumentException before any lookup.
     */
    override fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        val consumerType = controllerContainer.mediaSoupController.getConsumerType(
            requireNotNull(webSocketConsumerClosedModel.id)
        )
        // Closed audio consumers are ignored here; audio state comes from the peer mute events.
        if ("audio" == consumerType) {
            // not worrying about audio events
            return
        }

        // The consumer's app data gives the owning peer and whether the stream is a screen share.
        // Without a peer id, the event is ignored.
        val appdata = controllerContainer.mediaSoupController.getAppDataFromConsumerId(
            webSocketConsumerClosedModel.id
        )

        val peerId = appdata?.peerId ?: return
        joinedParticipants.firstOrNull {
            it.id == peerId
        }?.apply {
            // Only camera consumers switch the video flag off. A screen-share consumer, or app
            // data with no screenShare value, leaves the participant untouched.
            if (appdata?.screenShare == false) {
                _videoEnabled = false
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPeerVideoUpdate(
                        this
                    )
                )
            }
        }
    }

    /**
     * Only resumes the consumer, and only when sfuUtils is a mediasoup implementation. The
     * participant's video flag and track are not changed in this method.
     */
    override fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel) {
        webSocketConsumerResumedModel.id?.let {
            (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.resumeConsumer(consumerId = it)
        }
    }

    /**
     * Sets the flag on whichever participant object it is given, joined or not, and always emits
     * OnPeerVideoUpdate.
     */
    override fun onParticipantVideoMuted(
        participant: DyteMeetingParticipant
    ) {
        participant._videoEnabled = false
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnPeerVideoUpdate(
                participant
            )
        )
    }

    /**
     * The track is stored together with the flag, so listeners of the update event can read the
     * new track at once.
     */
    override fun onParticipantVideoUnmuted(
        participant: DyteMeetingParticipant,
        videoTrack: VideoStreamTrack
    ) {
        participant._videoEnabled = true
        participant._videoTrack = videoTrack
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnPeerVideoUpdate(
                participant
            )
        )
    }

    /**
     * The previous pin gets its unpin event before the new one is stored, so listeners see unpin
     * and then pin. An id missing from the joined list changes no pin state.
     */
    override fun onPeerPinned(webSocketPeerPinnedModel: WebSocketPeerPinnedModel) {
        joinedParticipants.firstOrNull { it.id == webSocketPeerPinnedModel.peerId }?.also {
            _pinnedParticipant?.let { previouslyPinned ->
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPeerUnpinned(
                    previouslyPinned
                    ))
            }
            _pinnedParticipant = it
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerPinned(it))
        }
        // The Hive activation is launched whether or not the peer was found locally. A null peerId
        // throws inside that coroutine because of the !!.
        if (controllerContainer.roomNodeController is HiveController) {
            serialScope.launch {
                (controllerContainer.roomNodeController as HiveController).activatePeer(
                    webSocketPeerPinnedModel.peerId!!
                )
            }
        }
    }

    /**
     * Emits an unpin event only if something was pinned, but clears the pin in every case.
     */
    override fun onPeerUnpinned() {
        if (pinnedParticipant != null) {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPeerUnpinned(
                    participant = pinnedParticipant!!
                )
            )
        }
        _pinnedParticipant = null
    }

    override fun onActiveSpeaker(id: String) {
        // An id missing from the joined list clears the speaker with no event at all, not even
        // OnNoActiveSpeaker.
        _activeSpeaker = joinedParticipants.firstOrNull { it.id == id }
        if (_activeSpeaker != null) {
            controllerContainer.eventController.triggerEvent(
                (
                    DyteEventType.OnActiveSpeakerChanged(
                        requireNotNull(_activeSpeaker)
                    )
                    )
            )
        }
    }

    override fun onNoActiveSpeaker() {
        _activeSpeaker = null
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnNoActiveSpeaker
        )
    }

    /**
     * A room snapshot is replayed as one join per peer, so each peer goes through the same hidden,
     * dedup and grid rules as a live join.
     */
    override fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel) {
        webSocketRoomStateModel.roomState?.peers?.forEach {
            onPeerJoined(it)
        }
    }

    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        // Self is added before the peer list is replayed. Each onPeerJoined capacity check
        // therefore counts self toward the maximum video count.
        if (!joinedParticipants.any {
                it.userId == controllerContainer.selfController.self.userId
            }
        ) {
            joinedParticipants.add(controllerContainer.selfController.self)
        }
        if (webSocketJoinRoomModel.peers != null && webSocketJoinRoomModel.peers.isNotEmpty()) {
            webSocketJoinRoomModel.peers?.forEach {
                onPeerJoined(it)
            }
        }
        // The pinned peer from the join response is set without an OnPeerPinned event. Ids that
        // match no joined peer are ignored.
        if (!webSocketJoinRoomModel.pinnedPeerId.isNullOrEmpty()) {
            joinedParticipants.firstOrNull { it.id == webSocketJoinRoomModel.pinnedPeerId }
                ?.also { _pinnedParticipant = it }
        }
    }

    /**
     * Applies the server's choice of peers for the first page. Non-Hive rooms rebuild the page
     * directly. Hive rooms feed the choice into selectedPeers by priority.
     */
    override fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        // While a later page is requested or shown, selection updates for the first page are
        // dropped.
        if (requestedPageNumber != 0) return
        // Selected peers get priorities 1, 2, 3… in list order. Compulsory peers get -1, -2, -3…,
        // and self gets 0. For example, peerIds [A, B] and compulsoryPeers [X] give A=1, B=2,
        // X=-1.
        val currentSelectedPeers = mutableListOf<PeerWithPriority>()
        currentSelectedPeers.addAll(
            webSocketSelectedPeersModel.peerIds?.mapIndexed { index, peerId ->
                PeerWithPriority(peerId, index + 1)
            } ?: listOf()
        )

        // Compulsory peers are only used on the Hive path; the non-Hive path ignores them.
        val compulsoryPeers = ArrayList<PeerWithPriority>()

        compulsoryPeers.addAll(
            webSocketSelectedPeersModel.compulsoryPeers?.mapIndexed { index, peerId ->
                PeerWithPriority(peerId, -(index + 1))
            } ?: listOf()
        )

        // Self is added to the selection in two cases. The first is when the list does not already
        // hold self and has room under maxVideoCount, in a non-webinar meeting or while on stage.
        // The second is the outer else branch.
        if (controllerContainer.roomNodeController is RoomNodeController) {
            // non hive room
            if (webSocketSelectedPeersModel.peerIds?.contains(
                    controllerContainer.selfController.self.id
                ) == false &&
                (webSocketSelectedPeersModel.peerIds?.size ?: 0) < maxVideoCount
            ) {
                if (controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR) {
                    if (controllerContainer.stageController.stageStatus ==
                        StageStatus.ON_STAGE
                    ) {
                        currentSelectedPeers.add(PeerWithPriority(controllerContainer.selfController.self.id, 0))
                    }
                } else {
                    currentSelectedPeers.add(PeerWithPriority(controllerContainer.selfController.self.id, 0))
                }
            } else {
                // Reached when the list already contains self, when peerIds is null, or when the
                // list has maxVideoCount or more ids. Self is added with priority 0 in each of
                // these cases.
                currentSelectedPeers.add(PeerWithPriority(controllerContainer.selfController.self.id, 0))
            }
            // Only the peer ids go to processNewPage, in list order, so the priorities on this
            // path do not affect tile order.
            processNewPage(currentSelectedPeers.map { it.peerId }, 0, gridPagesInfo.currentPageNumber)
        } else {
            val allPeers = ArrayList<PeerWithPriority>()
            allPeers.addAll(currentSelectedPeers)
            allPeers.addAll(compulsoryPeers)

            // In a webinar the selection is the stage, so it replaces the last one and the grid
            // follows it at once.
            val webinar = controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR
            // The loop runs over a snapshot so that entries can be deleted while it iterates.
            if (webinar) selectedPeers.peers.forEach { selectedPeers.delete(it) }
            // Outside a webinar, an empty selection changes nothing.
            if (allPeers.size > 0 || webinar) {
                updateActiveParticipantsWithPriorities(allPeers, refresh = webinar)
            }
        }
    }

    /**
     * Reconciles the grid with the given Hive peer list. It fills replaceable slots with
     * newcomers, drops peers that are no longer listed (self excepted), and rebuilds
     * activeParticipants from joined peers. It then activates or deactivates peers on the Hive
     * node by diffing against the last sent set. With force, every listed peer is treated as new.
     */
    override suspend fun updateActiveParticipantsHiveNode(
        peerIds: List<String>,
        force: Boolean
    ) {
        // The ids are copied into a mutable list, while activePeers below still refers to the live
        // activeParticipants list.
        val activePeerIds = activeParticipants.map { it.id }.toMutableList()
        val activePeers = activeParticipants

        val peerIdMap = mutableMapOf<String, Boolean>()
        peerIds.forEach {
            peerIdMap[it] = true
        }

        // A slot can be replaced when its peer is not in peerIds or has left the joined list.
        val replaceableIndices = mutableListOf<Int>()
        // New peers are inserted before the entry they replace, which is removed below (self
        // stays); each insertion moves the later slots one place on.
        var inserted = 0

        // Example: active [self, A, B] and peerIds [A, C]. Slots 0 (self, not listed) and 2 (B)
        // are replaceable.
        activePeerIds.forEachIndexed { i, activePeerId ->
            if (!(peerIdMap.containsKey(activePeerId) && joinedParticipants.any { it.id == activePeerId })) {
                replaceableIndices.add(i)
            }
        }

        // Continuing the example: the id list (3) is not shorter than peerIds (2), so C goes in at
        // slot 0, giving [C, self, A, B]. The removal step then drops B, leaving [C, self, A].
        peerIds.forEach {
            val found = activePeers.any { active ->
                active.id == it
            }
            if (!found) {
                // While there are fewer ids than requested peers, newcomers are appended instead
                // of replacing a slot.
                if (activePeerIds.size < peerIds.size) {
                    activePeerIds.add(it)
                } else {
                    val freeIndex = replaceableIndices.removeFirstOrNull()
                    if (freeIndex != null) {
                        activePeerIds.add(freeIndex + inserted++, it)
                    }
                }
            }
        }

        // Self survives this filter even when the Hive list does not include it.
        activePeerIds.removeAll { peerId ->
            !peerIdMap.containsKey(peerId) && peerId != controllerContainer.selfController.self.id
        }
        // Rebuilt in the order of the ids. Ids with no joined participant are logged and skipped,
        // so the grid can come out shorter than peerIds.
        activeParticipants.clear()
        activePeerIds.forEach { peerId ->
            val participant = joinedParticipants.firstOrNull {
                it.id == peerId
            }

            if (participant == null) {
                DyteLogger.info(
                    "updateActiveParticipants::participant_not_in_joined_list $peerId "
                )
                return@forEach
            }
            activeParticipants.add(participant)
        }

        // The page count and the active-participants event fire even when the Hive diff below
        // finds nothing to change.
        updatePageCount()

        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
        )

        // Emptying the remembered set makes every peer in peerIds count as newly activated below.
        if (force) {
            currentActiveGridParticipantsHive = mutableSetOf()
        }

        // TODO: avoid multiple conversions
        val peerIdsSet = peerIds.toMutableSet()
        // Peers remembered but no longer listed are deactivated; listed peers not remembered are
        // activated.
        val peersToDeactivate: MutableList<String> = mutableListOf()
        val peersToActivate: MutableList<String> = mutableListOf()

        currentActiveGridParticipantsHive.forEach {
            if (!peerIdsSet.contains(it)) {
                peersToDeactivate.add(it)
            }
        }

        peerIdsSet.forEach {
            if (!currentActiveGridParticipantsHive.contains(it)) {
                peersToActivate.add(it)
            }
        }

        // The new set is stored before the Hive calls, so a later call diffs against it even if
        // one of these calls fails.
        currentActiveGridParticipantsHive = peerIdsSet

        if (peersToActivate.size == 0 && peersToDeactivate.size == 0) {
            DyteLogger.info("ParticipantController::updateActiveParticipants::current_selected_peers_are_same")
            return
        }

        // Deactivations go first, then activations, one suspending call per peer.
        if (controllerContainer.roomNodeController is HiveController) {
            peersToDeactivate.forEach {
                (controllerContainer.roomNodeController as HiveController).deactivatePeer(it)
            }

            peersToActivate.forEach {
                (controllerContainer.roomNodeController as HiveController).activatePeer(it)
            }
        }
    }

    /**
     * Adds each joined peer to selectedPeers with its priority; ids of peers not joined are
     * dropped. With refresh, the Hive grid is rebuilt afterwards on the serial scope.
     */
    override fun updateActiveParticipantsWithPriorities(peersWithPriority: List<PeerWithPriority>, refresh: Boolean) {
        peersWithPriority.forEach {
            if (joinedParticipants.any { p -> p.id == it.peerId }) {
                selectedPeers.add(it.peerId, it.priority)
            }
        }
        if (refresh) {
            serialScope.launch {
                _refreshGridParticipantsHive()
            }
        }
    }

    /**
     * Hive rooms get the JSON payload as UTF-8 bytes inside a BroadcastMessage. Other rooms send
     * the JSON object over the socket.
     */
    override suspend fun broadcastMessage(payload: JsonObject) {
        if (controllerContainer.metaController.isHive) {
            (controllerContainer.roomNodeController as HiveController).broadcastMessage(
                BroadcastMessage(payload = Json.encodeToByteString(payload))
            )
        } else {
            controllerContainer.socketController.sendMessage(
                payload
            )
        }
    }

    /**
     * Takes self off the grid and emits the new list. The joined list and page count are left as
     * they are.
     */
    override fun onRemovedFromStage() {
        activeParticipants.removeAll {
            it.id == controllerContainer.selfController.self.id
        }
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
        )
    }

    /**
     * Public entry point; it refreshes the grid only while the first page is shown.
     */
    override suspend fun refreshGridParticipantsHive(force: Boolean) {
        if (currentPageNumber != 0) {
            // only refresh active grid
            return
        }
        _refreshGridParticipantsHive(force)
    }

    /**
     * Builds the first page's Hive peer list from selectedPeers, without self, capped at
     * maxVideoCount - 1. Outside a webinar, free tiles are filled with other joined peers in join
     * order. The result goes to updateActiveParticipantsHiveNode.
     */
    private suspend fun _refreshGridParticipantsHive(force: Boolean = false) {
        val joinedPeers = joinedParticipants.map { it.id }
        val selectedPeerIds = selectedPeers.peers

        // Checked again here because onPeerLeft and the priority updates launch this method
        // directly.
        if (currentPageNumber != 0) {
            DyteLogger.info("ParticipantController::refreshGridParticipants::not_refreshing_grid_in_not_active_grid_mode")
            return
        }

        var finalPeerListSet = setOf<String>()

        // One tile is kept for self, so with maxVideoCount 6 at most 5 other peers are requested.
        val maxPeerOnScreen = maxVideoCount - 1

        finalPeerListSet = finalPeerListSet.plus(selectedPeerIds.filter {
            it != controllerContainer.selfController.self.id
        })

        var finalPeerList = finalPeerListSet.toMutableList()

        // Example: selection [self, A, B] gives [A, B], leaving 3 free tiles. Up to 3 joined peers
        // not already chosen are appended, or none in a webinar.
        val remainingPeers = maxPeerOnScreen - finalPeerListSet.size

        if (remainingPeers >= 0) {
            DyteLogger.info("ParticipantController::refreshGridParticipants::adding_peers")
            // A webinar's grid shows the stage alone, so no joined peer fills the free tiles.
            val peersToAdd = joinedPeers.filter {
                !finalPeerListSet.contains(it) && it != controllerContainer.selfController.self.id
            }.take(if (controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR) 0 else remainingPeers)
            finalPeerList.addAll(peersToAdd)
        } else {
            // When the selection alone passes the cap, the lowest-ranked entries are cut. For
            // example, 7 selected peers become the first 5.
            finalPeerList = finalPeerList.take(maxPeerOnScreen).toMutableList()
        }

        // The list holds no self id; updateActiveParticipantsHiveNode keeps self on the grid by
        // its own rule.
        updateActiveParticipantsHiveNode(finalPeerList, force = force)
    }

    /**
     * Ignored off the first page; otherwise the entries are stored and a Hive grid refresh is
     * launched.
     */
    override fun onSelectedPeersDiff(entries: List<PeerWithPriority>) {
        if (currentPageNumber != 0) return
        updateActiveParticipantsWithPriorities(entries.toMutableList(), true)
    }

    /**
     * Asks the server for one grid page and applies it. A negative number throws
     * IllegalArgumentException before any request.
     */
    override suspend fun setPage(newPageNumber: Int) {
        if (newPageNumber < 0) {
            throw IllegalArgumentException("page number cant be less than 0")
        }

        // Recorded before the request, so selection updates for the first page are ignored while
        // another page is being fetched.
        requestedPageNumber = newPageNumber

        // The request carries the page as a JSON object of the form {"pageNum": n} and suspends
        // until the response arrives.
        val pageResponse = controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.GET_PAGE,
            JsonObject(hashMapOf<String, JsonElement>("pageNum" to JsonPrimitive(newPageNumber)))
        )

        // The parsed payload must be a page model; any other payload type makes this cast throw
        // ClassCastException.
        val pageModel = (
            controllerContainer.socketMessageResponseParser.parseResponse(pageResponse)
                .payload
            ) as WebSocketGetPageModel

        // An empty or missing peer list leaves the grid, and the stored page number, unchanged.
        if (!pageModel.peerIds.isNullOrEmpty()) {
            processNewPage(
                pageModel.peerIds,
                newPageNumber,
                gridPagesInfo.currentPageNumber
            )
        }
    }

    /**
     * The last page asked for through setPage. It is only compared with 0, by onSelectedPeers.
     */
    private var requestedPageNumber = 0

    /**
     * Turns a list of peer ids into the grid for pageNumber. A page switch replaces the grid; on
     * the same page, removed tiles are refilled in place. It then updates the page info and emits
     * a change event if the grid changed.
     */
    private fun processNewPage(peerIds: List<String>, pageNumber: Int, previousPageNumber: Int) {
        // Append "me" to the top of the list only if "me"
        // is expected to be on top
        val newParticipants = getParticipantsArrayFrom(peerIds)
            .toMutableList()

        // Self is added at the end of the list, and only for page 0, or in a webinar only while
        // self is on stage.
        if (pageNumber == 0) {
            if (controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR) {
                if (controllerContainer.stageController.stageStatus ==
                    StageStatus.ON_STAGE
                ) {
                    newParticipants.add(controllerContainer.selfController.self)
                }
            } else {
                newParticipants.add(controllerContainer.selfController.self)
            }
        }

        var activeParticipantsChanged = false

        // remove self if we are on the next page
        if (pageNumber > 0) {
            // Later pages never show self, so self is taken out before the diff.
            activeParticipants.removeAll {
                it.id == controllerContainer.selfController.self.id
            }
        }

        // A page switch replaces the grid wholesale, with no diff and no Hive calls from this
        // method.
        if (previousPageNumber != pageNumber) {
            // simply clear and draw the whole grid
            activeParticipants.clear()
            activeParticipants.addAll(newParticipants.toList())
            activeParticipantsChanged = true
        } else {
            // get the diff
            val participantsToAdd = getDiff(newParticipants, activeParticipants).toMutableList()

            // Both diffs compare by id and keep the order of their first list.
            val participantsToRemove = getDiff(activeParticipants, newParticipants)

            if (participantsToAdd.isNotEmpty() || participantsToRemove.isNotEmpty()) {
                activeParticipantsChanged = true
            }

             // Each removed tile takes the next new participant at the same index, so the
             // remaining tiles keep their place. Example: [A, B, self] to [A, C, self] removes B
             // at index 1 and puts C there.
             participantsToRemove.forEach {
                 var index = 0
                 while (index < activeParticipants.size) {
                     if (activeParticipants[index].id == it.id) {
                         break
                     }
                     index += 1
                 }
                 // The index comes from a scan of the current grid; each participant to remove
                 // came from that grid through getDiff.
                 activeParticipants.removeAt(index)

                 val elementToAdd = participantsToAdd.firstOrNull()
                if (elementToAdd != null) {
                    activeParticipants.add(
                        index,
                        elementToAdd
                    )
                    participantsToAdd.remove(elementToAdd)
                }
            }

            // New participants left over after all removed slots are refilled go to the end of the
            // grid.
            participantsToAdd.forEach {
                activeParticipants.add(it)
            }

            if (controllerContainer.roomNodeController is HiveController) {
                // TODO: check if this should be participantsToAdd?
                currentActiveGridParticipantsHive = activeParticipants.map { it.id }.toMutableSet()
                // The Hive calls run later on the serial scope, deactivating removed peers first.
                serialScope.launch {
                    val hiveController = controllerContainer.roomNodeController as HiveController
                    participantsToRemove.forEach {
                        hiveController.deactivatePeer(it.id)
                    }
                    participantsToAdd.forEach {
                        hiveController.activatePeer(it.id)
                    }
                }
            }
        }

        // The loaded page becomes the current one, and its next and previous flags are computed
        // for the joined count.
        updatePageCount(pageNumber)

        if (activeParticipantsChanged) {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
            )
        }
    }

    /**
     * Maps ids to joined participants in order, skips unknown ids, and marks each found peer as on
     * stage. It emits OnActiveParticipantsChanged for this list itself, so processNewPage can emit
     * that event twice for one page.
     */
    private fun getParticipantsArrayFrom(peerIds: List<String>) =
        mutableListOf<DyteJoinedMeetingParticipant>().apply {
            peerIds.forEach { peerId ->
                val peer = joinedParticipants.firstOrNull { it.id == peerId }
                peer?._stageStatus = StageStatus.ON_STAGE
                peer?.let { add(it) }
            }
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnActiveParticipantsChanged(this.distinctBy { it.id })
            )
        }

    /**
     * Returns the members of a that have no participant with the same id in b.
     */
    private fun getDiff(
        a: List<DyteJoinedMeetingParticipant>,
        b: List<DyteJoinedMeetingParticipant>
    ): List<DyteJoinedMeetingParticipant> {
        return a.filter {
            !b.any { other -> other.id == it.id }
        }
    }

    /**
     * Stores the track on the participant before the start event, so listeners can show it at
     * once.
     */
    override fun onPeerScreenShareStarted(
        participant: DyteScreenShareMeetingParticipant,
        screenshareTrack: VideoStreamTrack
    ) {
        participant._screenShareTrack = screenshareTrack
        screenshareParticipants.add(
            participant
        )
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnPeerScreenShareStarted(
                participant
            )
        )
        // The page count is recomputed here even though it depends only on the joined count.
        updatePageCount()
    }

    /**
     * The !! throws NullPointerException if no screen sharer with this id is tracked, before any
     * list change or event.
     */
    override fun onPeerScreenSharedEnded(participant: DyteScreenShareMeetingParticipant) {
        controllerContainer.platformUtilsProvider.videoUtils.destroyView(
            screenshareParticipants.firstOrNull {
                it.id == participant.id
            }!!
        )
        // Every entry with this id is removed, not just the first.
        screenshareParticipants.removeAll { it.id == participant.id }
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnPeerScreenShareEnded(
                participant
            )
        )
        updatePageCount()
    }

    /**
     * Adds self to both the joined and the grid lists without a duplicate check. Each event list
     * is de-duplicated by id, so listeners see self once.
     */
    override fun onSelfJoined() {
        joinedParticipants.add(controllerContainer.selfController.self)
        activeParticipants.add(controllerContainer.selfController.self)
        updatePageCount()
        // emit the update to update the UI
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnActiveParticipantsChanged(activeParticipants.distinctBy { it.id })
        )
    }

    /**
     * Builds the participant model from a socket peer. An id equal to self's returns the existing
     * self object, so self never appears twice as different objects.
     */
    private fun getDyteParticipant(meetingPeerUser: WebSocketMeetingPeerUser): DyteJoinedMeetingParticipant {
        // meeting peer update for self
        if (meetingPeerUser.id == controllerContainer.selfController.self.id) {
            return controllerContainer.selfController.self
        }

        // Missing flag values count as false.
        val flags = ParticipantFlags(
            recorder = meetingPeerUser.flags?.recorder ?: false,
            hiddenParticipant = meetingPeerUser.flags?.hiddenParticipant ?: false,
            webinarHiddenParticipant = meetingPeerUser.flags?.webinarHiddenParticipant ?: false
        )

        // A missing id or userId makes requireNotNull throw IllegalArgumentException. A missing
        // client-specific id is replaced with a newly generated UUID, and a missing name or preset
        // becomes an empty string.
        return DyteJoinedMeetingParticipant(
            id = requireNotNull(meetingPeerUser.id),
            userId = requireNotNull(meetingPeerUser.userId),
            name = meetingPeerUser.name ?: "",
            picture = meetingPeerUser.picture,
            isHost = meetingPeerUser.isHost ?: false,
            customParticipantId = meetingPeerUser.clientSpecificId
                ?: controllerContainer.platformUtilsProvider.platformUtils.getUuid(),
            flags = flags,
            presetName = meetingPeerUser.participantMetadata?.presetName ?: "",
            controllerContainer = controllerContainer
        ).apply {
            // map audio
            _audioEnabled = meetingPeerUser.audioMuted?.not() ?: false
        }
    }

    /**
     * Companion helper used by broadcastMessage to turn a JsonObject into bytes for the Hive
     * broadcast.
     */
    companion object {
        /**
         * Serializes the element to its JSON text and returns that text's UTF-8 bytes.
         */
        private fun Json.encodeToByteString(jsonElement: JsonElement): ByteString =
            encodeToString(jsonElement).encodeUtf8()
    }
}
