/*
 * Connects the hive node to a SocketService. It registers caller-supplied listeners for media and
 * room broadcast events, and sends join and broadcast requests after encoding them to bytes with
 * their ADAPTER encoders. subscribeToBroadcasts only registers callbacks, and incoming payloads
 * are handled entirely by those listeners. joinRoom and broadcastMessage send without waiting for
 * a reply, while completeJoinRoom waits for one and decodes it. All three network methods catch
 * exceptions, log them and return normally.
 */
package io.evbenor.core.hive

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import media.edge.PeerJoinCompleteRequest
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import socket.room.BroadcastMessage

internal class DefaultHiveNodeSocketHandler(private val socketService: SocketService) : HiveNodeSocketHandler {

    /**
     * Each of the eleven listeners is bound to one event id. The first ten use MediaEvent ids and
     * the last uses a RoomEvent id.
     */
    override fun subscribeToBroadcasts(
        onPeerJoinedBroadcast: SocketServiceEventListener,
        onPeerProducerCreateBroadcast: SocketServiceEventListener,
        onPeerProducerToggleBroadcast: SocketServiceEventListener,
        onSelectedPeer: SocketServiceEventListener,
        onSelectedPeerDiff: SocketServiceEventListener,
        onPeerLeaveBroadcast: SocketServiceEventListener,
        onPeerProducerCloseBroadcast: SocketServiceEventListener,
        onGlobalPeerPinBroadcast: SocketServiceEventListener,
        onRecordingStartedBroadcast: SocketServiceEventListener,
        onRecordingStoppedBroadcast: SocketServiceEventListener,
        onBroadcastMessage: SocketServiceEventListener,
    ) {
        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_JOINED_BROADCAST.id,
            onPeerJoinedBroadcast
        )
        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_PRODUCER_CREATE_BROADCAST.id,
            onPeerProducerCreateBroadcast
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_PRODUCER_TOGGLE_BROADCAST.id,
            onPeerProducerToggleBroadcast
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.SELECTED_PEER.id,
            onSelectedPeer
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.SELECTED_PEER_DIFF.id,
            onSelectedPeerDiff
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_LEAVE_BROADCAST.id,
            onPeerLeaveBroadcast
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_PRODUCER_CLOSE_BROADCAST.id,
            onPeerProducerCloseBroadcast
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.GLOBAL_PEER_PIN_BROADCAST.id,
            onGlobalPeerPinBroadcast
        )
        socketService.subscribe(
            SocketServiceUtils.MediaEvent.RECORDING_STARTED_BROADCAST.id,
            onRecordingStartedBroadcast
        )
        socketService.subscribe(
            SocketServiceUtils.MediaEvent.RECORDING_STOPPED_BROADCAST.id,
            onRecordingStoppedBroadcast
        )
        // This is the same room event id that broadcastMessage sends on.
        socketService.subscribe(
            SocketServiceUtils.RoomEvent.BROADCAST_MESSAGE.id,
            onBroadcastMessage
        )
    }

    /**
     * Encoding or send failures are logged and swallowed, so the caller gets no signal that the
     * join request was not sent.
     */
    override suspend fun joinRoom(peerJoinRequest: PeerJoinRequest) {
        try {
            socketService.send(
                SocketServiceUtils.MediaEvent.JOIN_ROOM.id,
                PeerJoinRequest.ADAPTER.encode(peerJoinRequest)
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on join room: ${e.message}")
        }
    }

    /**
     * Sends an empty PeerJoinCompleteRequest and decodes the reply bytes. A null reply makes the
     * non-null assertion throw, and that is caught like a decode error. Callers therefore get null
     * both when no reply arrives and when the request or decoding fails.
     */
    override suspend fun completeJoinRoom(): PeerJoinCompleteResponse? {
        return try {
            PeerJoinCompleteResponse.ADAPTER.decode(
                socketService.requestResponse(
                    SocketServiceUtils.MediaEvent.SELF_JOIN_COMPLETE.id,
                    PeerJoinCompleteRequest.ADAPTER.encode(
                        PeerJoinCompleteRequest()
                    )
                )!!
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on complete join room: ${e.message}")
            null
        }
    }

    /**
     * Sends on the room BROADCAST_MESSAGE id that the onBroadcastMessage listener is subscribed
     * to. Failures are only logged, so the caller cannot tell whether the message went out.
     */
    override suspend fun broadcastMessage(broadcastMessage: BroadcastMessage) {
        try {
            socketService.send(
                SocketServiceUtils.RoomEvent.BROADCAST_MESSAGE.id,
                BroadcastMessage.ADAPTER.encode(broadcastMessage)
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on broadcast message: ${e.message}")
        }
    }

}
