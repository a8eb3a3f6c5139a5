/*
 * Declares the suspend contract for joining a room, finishing the join with a response that may be
 * null, and sending broadcast messages. It also has a non-suspending call that registers listeners
 * for room broadcasts.
 */
package io.evbenor.core.hive

import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import socket.room.BroadcastMessage

interface HiveNodeSocketHandler {

    suspend fun joinRoom(peerJoinRequest: PeerJoinRequest)

    suspend fun completeJoinRoom(): PeerJoinCompleteResponse?

    suspend fun broadcastMessage(broadcastMessage: BroadcastMessage)

    /**
     * Every listener has the same type, so the eleven arguments are matched only by position or
     * name, and swapped arguments still compile.
     */
    fun subscribeToBroadcasts(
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
        onBroadcastMessage: SocketServiceEventListener
    )
}
