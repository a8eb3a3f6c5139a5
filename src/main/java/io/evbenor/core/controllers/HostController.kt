/*
 * Gates each host moderation action (kicking one or all participants, muting audio or video for
 * everyone or one participant, pinning and unpinning) on a flag from the preset controller's host
 * permissions, then passes the request to the host socket handler. Every method follows the same
 * path: it logs at info and checks its flag. If the flag is false, it logs and throws
 * UnsupportedOperationException without calling the handler. Otherwise the handler's Boolean
 * result decides: false is logged and thrown as an Error, and true returns normally. Permissions
 * are looked up through the shared container on every call rather than cached here.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.host.HostSocketHandler
import io.evbenor.core.observability.DyteLogger

/**
 * Keeps no state of its own. controllerContainer comes from BaseController and supplies the
 * permissions, and hostSocketHandler carries out each request.
 */
internal class HostController(
    controllerContainer: IControllerContainer,
    private val hostSocketHandler: HostSocketHandler
) : BaseController(controllerContainer), IHostController {

    /**
     * Takes a raw id and passes it to the handler unchanged, unlike muteAudio, muteVideo and
     * pinParticipant, which take a participant object.
     */
    override suspend fun kick(id: String) {
        DyteLogger.info("DyteParticipants.kickPeer")
        // When this flag is false the handler is never called, so nothing is sent for an
        // unauthorized request.
        if (controllerContainer.presetController.permissions.host.canKickParticipant) {
            val res: Boolean = hostSocketHandler.kickPeer(id)
            if (!res) {
                DyteLogger.error("DyteParticipant::kick_peer_failed")
                // Kotlin's Error extends Throwable but not Exception, so a caller that catches
                // only Exception will not intercept this failure.
                throw Error("Failed to kick participant")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_kick")
            throw UnsupportedOperationException("not allowed to kick participant")
        }
    }

    override suspend fun kickAll() {
        DyteLogger.info("DyteParticipants.kickAll")
        // Uses the same canKickParticipant flag as kick, so a host allowed to remove one
        // participant may also remove everyone.
        if (controllerContainer.presetController.permissions.host.canKickParticipant) {
            val res: Boolean = hostSocketHandler.kickAll()
            if (!res) {
                DyteLogger.error("DyteParticipant::kick_all_failed")
                throw Error("Failed to kick all participants")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_kick_all")
            throw UnsupportedOperationException("not allowed to kick all")
        }
    }

    override suspend fun muteAllAudio(allowUnmute: Boolean) {
        DyteLogger.info("DyteParticipants.disableAllAudio")
        if (controllerContainer.presetController.permissions.host.canMuteAudio) {
            // allowUnmute is forwarded as given; this class does not act on it.
            val res: Boolean = hostSocketHandler.muteAllAudio(allowUnmute)
            if (!res) {
                DyteLogger.error("DyteParticipant::mute_all_audio_failed")
                throw Error("Failed to mute all audio")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_disable_all_audio")
            throw UnsupportedOperationException("not allowed to mute all audio")
        }
    }

    override suspend fun muteAllVideo() {
        DyteLogger.info("DyteParticipants.disableAllVideo")
        // Both muteAllVideo and muteVideo depend on canMuteVideo, and neither has a counterpart to
        // the allowUnmute argument on the audio side.
        if (controllerContainer.presetController.permissions.host.canMuteVideo) {
            val res: Boolean = hostSocketHandler.muteAllVideo()
            if (!res) {
                DyteLogger.error("DyteParticipant::mute_all_video_failed")
                throw Error("Failed to mute all video")
            }
        } else {
            DyteLogger.error("DyteParticipants::unauthorized_disable_all_video")
            throw UnsupportedOperationException("not allowed to mute all video")
        }
    }

    override suspend fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant) {
        DyteLogger.info("DyteParticipants.disablePeerAudio")
        if (controllerContainer.presetController.permissions.host.canMuteAudio) {
            // Only the participant's id reaches the handler; no other field of the object is used.
            val id = dyteMeetingParticipant.id
            val res: Boolean = hostSocketHandler.muteAudio(id)
            if (!res) {
                DyteLogger.error("DyteParticipant::mute_audio_failed")
                throw Error("Failed to mute audio")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_disable_audio")
            throw UnsupportedOperationException("cant disable participant audio")
        }
    }

    override suspend fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant) {
        DyteLogger.info("DyteParticipants.disablePeerVideo")
        if (controllerContainer.presetController.permissions.host.canMuteVideo) {
            val id = dyteMeetingParticipant.id
            val res: Boolean = hostSocketHandler.muteVideo(id)
            if (!res) {
                DyteLogger.error("DyteParticipant::mute_video_failed")
                throw Error("Failed to mute video")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_disable_video")
            throw UnsupportedOperationException("cant produce video")
        }
    }

    override suspend fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant) {
        DyteLogger.info("DyteParticipants.pinPeer")
        if (controllerContainer.presetController.permissions.host.canPinParticipant) {
            val id = dyteMeetingParticipant.id
            val res: Boolean = hostSocketHandler.pinPeer(id)
            if (!res) {
                DyteLogger.error("DyteParticipant::pin_peer_failed")
                throw Error("Failed to pin participant")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_pin_peer")
            throw UnsupportedOperationException("not allowed to pin participant")
        }
    }

    /**
     * Takes no participant and is gated by the same canPinParticipant flag as pinParticipant, so
     * the right to pin also covers unpinning.
     */
    override suspend fun unpinParticipant() {
        DyteLogger.info("DyteParticipants.unpinPeer")
        if (controllerContainer.presetController.permissions.host.canPinParticipant) {
            val res: Boolean = hostSocketHandler.unpinPeer()
            if (!res) {
                DyteLogger.error("DyteParticipant::unpin_peer_failed")
                throw Error("Failed to unpin participant")
            }
        } else {
            DyteLogger.error("DyteParticipant::unauthorized_unpin_peer")
            throw UnsupportedOperationException("not allowed to un-pin participant")
        }
    }
}
