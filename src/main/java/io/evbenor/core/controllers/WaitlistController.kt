/*
 * Keeps the list of peers waiting in a meeting's waiting room and reports each change as an event;
 * it also handles the local user's own acceptance or rejection from the waiting room. Socket
 * handlers for room join, peer added, peer joined and peer closed add or remove entries and fire
 * events through the event controller. The suspend accept and reject methods send a socket message
 * carrying the peer id, drop the entry and fire the matching event. The canAcceptRequests
 * permission gates the seeding on room join and all three host actions, which throw when it is
 * missing.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class WaitlistController(
  controllerContainer: IControllerContainer
) : BaseController(controllerContainer), IWaitlistController {

  /**
   * Entries are added only through handleWaitlistedPeer and removed either by id lookup or by the
   * object passed to accept or reject.
   */
  override val waitlistedParticipants: ArrayList<DyteWaitlistedParticipant> = arrayListOf()

  override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
    // Without the permission, or when waitlistedPeers is null, the list stays as it was;
    // requireNotNull throws on a peer with a null id or name, ending the loop with earlier peers
    // already added.
    if (controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) {
      webSocketJoinRoomModel.waitlistedPeers?.forEach {
        // The id fills both of the first two arguments, and the preset name falls back to an empty
        // string when the metadata or its preset name is absent.
        val participant = DyteWaitlistedParticipant(
          requireNotNull(it.id), requireNotNull(it.id), requireNotNull(it.name), null, false,
          null, ParticipantFlags(false, false, false),
          it.participantMetadata?.presetName?:"", controllerContainer)
        handleWaitlistedPeer(participant)
      }
    }
  }

  // A waitlisted peer that joins the meeting has been accepted
  override fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
    // Only the first entry with a matching id is removed; a peer that never waited leaves the list
    // unchanged and fires no event.
    waitlistedParticipants.firstOrNull { it.id == meetingPeerUser.id }?.let {
      waitlistedParticipants.remove(it)
      controllerContainer.eventController
        .triggerEvent(DyteEventType.OnWaitListPeerAccepted(it))
    }
  }

  override fun onWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
      // Unlike handleRoomJoined, no permission check runs here and the preset name is always
      // empty.
      val waitlistedParticipant = DyteWaitlistedParticipant(
        webSocketWaitlistPeerAdded.id,
        webSocketWaitlistPeerAdded.id, webSocketWaitlistPeerAdded.name, null, false, null
        , ParticipantFlags(false,false,false), "", controllerContainer)
      handleWaitlistedPeer(waitlistedParticipant)
  }

  /**
   * There is no duplicate check, so the same id added twice gives two entries, and onPeerJoined or
   * onWaitlistPeerClosed then removes only the first.
   */
  private fun handleWaitlistedPeer(participant: DyteWaitlistedParticipant) {
    waitlistedParticipants.add(participant)
    controllerContainer.eventController
      .triggerEvent(DyteEventType.OnWaitListPeerJoined(participant))
  }

  /**
   * The status is set before the events fire so listeners read ACCEPTED; joinRoom is launched on
   * serialScope, so this handler returns before the join finishes.
   */
  override fun onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
    controllerContainer.selfController.self._waitListStatus = WaitListStatus.ACCEPTED
    controllerContainer.eventController
      .triggerEvent(DyteEventType.OnWaitListPeerAccepted(
        DyteWaitlistedParticipant.get(controllerContainer.selfController.self)))
    controllerContainer.eventController
      .triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.ACCEPTED))
    serialScope.launch {
      controllerContainer.roomNodeController.joinRoom()
    }
  }

  override fun onWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
    // Mirrors acceptance, but no room join is started.
    controllerContainer.selfController.self._waitListStatus = WaitListStatus.REJECTED
    controllerContainer.eventController
      .triggerEvent(DyteEventType.OnWaitListPeerRejected(
        DyteWaitlistedParticipant.get(controllerContainer.selfController.self)))
    controllerContainer.eventController
      .triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.REJECTED))

  }

  override fun onWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
    waitlistedParticipants.firstOrNull { it.id == webSocketWaitlistPeerClosed.id }?.let {
      waitlistedParticipants.remove(it)
      controllerContainer.eventController
        .triggerEvent(DyteEventType.OnWaitListPeerClosed(it))
    }
  }

  override suspend fun acceptAllWaitingRequests() {
    if(controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) {
      // Iterates a copy because acceptWaitlistedRequest removes from the live list; with three
      // waiting peers, three messages are sent and the list ends empty.
      ArrayList(waitlistedParticipants).forEach {
        acceptWaitlistedRequest(it)
      }
    } else {
      throw UnsupportedOperationException("not permitted to accept all waitlisted request")
    }
  }

  override suspend fun acceptWaitlistedRequest(dyteMeetingParticipant: DyteWaitlistedParticipant) {
    if(controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) {
      // The message goes out before the local removal, so if sendMessage throws, the entry stays
      // and no event fires.
      controllerContainer.socketController.sendMessage(OutboundMeetingEventType.ACCEPT_WAITLIST_REQUEST,
        JsonObject(HashMap<String, JsonElement>().apply {
          put(
            "id",
            JsonPrimitive(dyteMeetingParticipant.id)
          )
        }))
      // Removal here uses equality on the passed object rather than the id match used by the
      // socket handlers.
      waitlistedParticipants.remove(dyteMeetingParticipant)
      controllerContainer.eventController.triggerEvent(
        DyteEventType.OnWaitListPeerAccepted(
          dyteMeetingParticipant
        )
      )
    } else {
      throw UnsupportedOperationException("not permitted to accept waitlisted request")
    }
  }

  override suspend fun rejectWaitlistedRequest(dyteMeetingParticipant: DyteWaitlistedParticipant) {
    // Rejecting is gated by the same canAcceptRequests flag as accepting.
    if(controllerContainer.presetController.permissions.waitingRoom.canAcceptRequests) {
      controllerContainer.socketController.sendMessage(OutboundMeetingEventType.REJECT_WAITLIST_REQUEST,
        JsonObject(HashMap<String, JsonElement>().apply {
          put(
            "id",
            JsonPrimitive(dyteMeetingParticipant.id)
          )
        }))
      waitlistedParticipants.remove(dyteMeetingParticipant)
      controllerContainer.eventController.triggerEvent(
        DyteEventType.OnWaitListPeerRejected(
          dyteMeetingParticipant
        )
      )
    } else {
      throw UnsupportedOperationException("not permitted to reject waitlisted request")
    }
  }

}
