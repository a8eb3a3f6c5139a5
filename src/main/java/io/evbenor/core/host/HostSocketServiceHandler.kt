/*
 * Sends host moderation actions (kicking, force-muting and pinning peers) over the socket service
 * as protobuf payloads tagged with a media event id. Most methods build a request, encode it with
 * its generated ADAPTER, await a reply through requestResponse and decode it, returning true only
 * when the status is "success". Pinning uses send instead and waits for no reply. Each failure,
 * including a null reply or any thrown exception, is logged and turned into false, so callers see
 * the outcome only as a Boolean.
 */
package io.evbenor.core.host

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.webrtc.MediaStreamTrackKind
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse
import media.edge.KickAllPeersResponse
import media.edge.KickPeerRequest
import media.edge.KickPeerResponse

/**
 * Handles Host events using the socketservice protocol.
 */
internal class HostSocketServiceHandler(private val socketService: SocketService) :
    HostSocketHandler {
    override suspend fun kickPeer(peerId: String): Boolean {
        return try {
            val req = KickPeerRequest(peer_id = peerId)
            val res = socketService.requestResponse(
                SocketServiceUtils.MediaEvent.KICK_PEER.id,
                KickPeerRequest.ADAPTER.encode(req),
            )

            // A null reply and any status other than the exact string "success" both count as
            // failure. A payload that cannot be decoded throws and falls into the catch below.
            res != null && KickPeerResponse.ADAPTER.decode(res).status == "success"
        } catch (e: Exception) {
            DyteLogger.error("HostSocketService::kick_peer_failed::", e)
            false
        }
    }

    override suspend fun kickAll(): Boolean {
        return try {
            // Kicking everyone needs no request body, so null is passed in place of an encoded
            // message.
            val res = socketService.requestResponse(SocketServiceUtils.MediaEvent.KICK_ALL.id, null)
            res != null && KickAllPeersResponse.ADAPTER.decode(res).status == "success"
        } catch (e: Exception) {
            DyteLogger.error("HostSocketService::kick_all_failed::", e)
            false
        }
    }

    override suspend fun muteAllAudio(allowUnmute: Boolean?): Boolean {
        // allowUnmute is not passed on, and hostControlForAll always sends allow_force_unmute =
        // false.
        return hostControlForAll(MediaStreamTrackKind.Audio)
    }

    override suspend fun muteAllVideo(): Boolean {
        return hostControlForAll(MediaStreamTrackKind.Video)

    }

    override suspend fun muteAudio(peerId: String): Boolean {
        return hostControlForPeer(peerId, MediaStreamTrackKind.Audio)
    }

    override suspend fun muteVideo(peerId: String): Boolean {
        return hostControlForPeer(peerId, MediaStreamTrackKind.Video)
    }

    override suspend fun pinPeer(peerId: String): Boolean {
        return pinPeerInternal(peerId)
    }

    override suspend fun unpinPeer(): Boolean {
        return pinPeerInternal()
    }

    private suspend fun hostControlForAll(
        kind: MediaStreamTrackKind
    ): Boolean {
        return try {
            // Exactly one force flag is true, chosen by kind. For example, Video gives
            // force_mute_audio = false and force_mute_video = true.
            val req = HostMediaControlForAllPeerRequest(
                force_mute_audio = kind == MediaStreamTrackKind.Audio,
                force_mute_video = kind == MediaStreamTrackKind.Video,
                allow_force_unmute = false,
            )
            val res = socketService.requestResponse(
                SocketServiceUtils.MediaEvent.HOST_CONTROL_ALL_PEERS.id,
                HostMediaControlForAllPeerRequest.ADAPTER.encode(req)
            )
            res != null && HostMediaControlForAllPeerResponse.ADAPTER.decode(res).status == "success"
        } catch (e: Exception) {
            DyteLogger.error("HostSocketService::host_control_for_all_failed::", e)
            false
        }
    }

    private suspend fun hostControlForPeer(
        peerId: String,
        kind: MediaStreamTrackKind
    ): Boolean {
        return try {
            // Uses the same flag mapping as hostControlForAll, but applies it only to the given
            // peer id under a different event id.
            val req = HostMediaControlForPeerRequest(
                peer_id = peerId,
                force_mute_audio = kind == MediaStreamTrackKind.Audio,
                force_mute_video = kind == MediaStreamTrackKind.Video,
                allow_force_unmute = false,
            )

            val res = socketService.requestResponse(
                SocketServiceUtils.MediaEvent.HOST_CONTROL_PEER.id,
                HostMediaControlForPeerRequest.ADAPTER.encode(req)
            )

            res != null && HostMediaControlForPeerResponse.ADAPTER.decode(res).status == "success"
        } catch (e: Exception) {
            DyteLogger.error("HostSocketService::host_control_for_peer_failed::", e)
            false
        }
    }

    // An empty peer id clears the global pin.
    private suspend fun pinPeerInternal(peerId: String = ""): Boolean {
        return try {
            val req = GlobalPeerPinningRequest(
                peer_id = peerId
            )

            // No reply is awaited here. A true result only means send returned without throwing,
            // not that the server applied the pin.
            socketService.send(
                SocketServiceUtils.MediaEvent.GLOBAL_PIN_PEER.id,
                GlobalPeerPinningRequest.ADAPTER.encode(req)
            )

            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketService::pin_peer_failed::", e)
            false
        }
    }
}
