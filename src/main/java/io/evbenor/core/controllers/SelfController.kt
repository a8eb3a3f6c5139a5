/*
 * Manages the local participant in a meeting: it builds the self participant model, switches its
 * audio and video on and off, passes device choices to the platform media utilities and tracks
 * whether the room has been joined. All work goes through collaborators reached from
 * controllerContainer. init must run before any member that reads selfParticipant. The _roomJoined
 * flag, set by onEnteredInRoom and cleared by onLeftFromRoom, decides whether an audio toggle only
 * changes local state or also goes through the SFU layer and, outside hive, a socket message. The
 * on* callbacks update flags and raise events on the event controller.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.coroutines.launch

internal class SelfController(
    private val participantInfo: ParticipantInfo,
    controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), ISelfController {

    /**
     * lateinit, so reading it before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var selfParticipant: DyteSelfParticipant
    internal var _roomJoined = false
    override val roomJoined: Boolean
        get() = _roomJoined

    override fun init() {
        // requireNotNull throws IllegalArgumentException when participantInfo.id is null, so init
        // fails rather than building a participant without an id.
        selfParticipant = DyteSelfParticipant(
            controllerContainer.metaController.peerId,
            requireNotNull(participantInfo.id),
            controllerContainer.metaController.displayName,
            participantInfo.picture,
            false,
            participantInfo.clientSpecificId,
            ParticipantFlags(controllerContainer.presetController.canRecord(), false, false),
            participantInfo.presetInfo.name,
            controllerContainer,
        )
    }

    override val self: DyteSelfParticipant
        get() = selfParticipant

    override suspend fun disableAudio() {
        DyteLogger.info("DyteSelf.disableAudio")
        // The early return makes repeated calls harmless once audio is already off.
        if (!selfParticipant.audioEnabled) {
            return
        }
        // Muting runs before the joined check, so it happens both before and after joining.
        controllerContainer.sfuUtils.muteSelfAudio()
        // Before joining, the flag is flipped locally and the update event is raised. After
        // joining, this method leaves the flag as it is, and onAudioDisabled is the member here
        // that clears it.
        if (!_roomJoined) {
            selfParticipant._audioEnabled = false
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
            return
        }
        // no socket message for hive
        if (!controllerContainer.metaController.isHive) {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.MUTE_SELF_AUDIO,
                null,
            )
        }
    }

    /**
     * Clears the audio flag and raises OnSelfAudioUpdate, the same two steps disableAudio takes
     * before joining.
     */
    override fun onAudioDisabled() {
        selfParticipant._audioEnabled = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
    }

    override suspend fun enableAudio() {
        DyteLogger.info("DyteSelf.enableAudio")
        if (selfParticipant.audioEnabled) {
            return
        }
        // Three guards in turn: audio already on, preset forbids publishing audio, permission
        // refused. Each one returns without changing any state.
        if (!controllerContainer.presetController.canPublishAudio()) {
            return
        }
        if (!controllerContainer.permissionController.askPermissions(true, false)) {
            return
        }
        // This is set before the joined check, so it also applies to a pre-join toggle.
        controllerContainer.metaController.meetingConfig.invalidateDefaultAudioSetting = true
        if (!_roomJoined) {
            selfParticipant._audioEnabled = true
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
            return
        }
        // Unlike disableAudio, the SFU call happens only after joining, and after joining the flag
        // is not set here.
        controllerContainer.sfuUtils.unmuteSelfAudio()
        // no socket message for hive
        if (!controllerContainer.metaController.isHive) {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.UN_MUTE_SELF_AUDIO,
                null,
            )
        }
    }

    override fun onAudioEnabled() {
        selfParticipant._audioEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
    }

    override suspend fun disableVideo() {
        DyteLogger.info("DyteSelf.disableVideo")
        if (!selfParticipant.videoEnabled) {
            return
        }
        controllerContainer.sfuUtils.muteSelfVideo()
        // Unlike audio, video clears its flag and drops the track whatever the room state, then
        // raises the event itself.
        selfParticipant._videoEnabled = false
        selfParticipant._videoTrack = null
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    override fun onVideoDisabled() {
        // Destroys the current video through mediaSoupController before clearing the flag.
        controllerContainer.mediaSoupController.destroyCurrentVideo()
        selfParticipant._videoEnabled = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    override fun onVideoEnabled(videoProducerId: String) {
        selfParticipant._videoEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    override suspend fun enableVideo() {
        DyteLogger.info("DyteSelf.enableVideo")
        if (selfParticipant.videoEnabled) {
            return
        }
        if (!controllerContainer.presetController.canPublishVideo()) {
            return
        }
        if (!controllerContainer.permissionController.askPermissions(false, true)) {
            return
        }
        // The flag is set before the SFU unmute and video resume, and the update event is raised
        // only after both calls.
        selfParticipant._videoEnabled = true
        controllerContainer.metaController.meetingConfig.invalidateDefaultVideoSetting = true
        controllerContainer.sfuUtils.unmuteSelfVideo()
        controllerContainer.platformUtilsProvider.mediaUtils.resumeVideo()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    override fun setDevice(dyteAudioDevice: DyteAudioDevice) {
        DyteLogger.info("DyteSelf.setDevice.audio." + dyteAudioDevice.type.displayName)
        controllerContainer.platformUtilsProvider.mediaUtils.setAudioDevice(dyteAudioDevice)
    }

    /**
     * Each read asks mediaUtils again, and nothing is cached here.
     */
    override val audioDevices: List<DyteAudioDevice>
        get() = controllerContainer.platformUtilsProvider.mediaUtils.getAudioDevices()

    override val selectedAudioDevice: DyteAudioDevice?
        get() = controllerContainer.platformUtilsProvider.mediaUtils.getSelectedAudioDevice()

    override fun onAudioDevicesChanged() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnAudioDevicesChanged)
    }

    override val videoDevices: List<DyteVideoDevice>
        get() = controllerContainer.platformUtilsProvider.mediaUtils.getVideoDevices()

    override fun setDevice(dyteVideoDevice: DyteVideoDevice) {
        DyteLogger.info("DyteSelf.setDevice.video." + dyteVideoDevice.type.displayName)
        controllerContainer.platformUtilsProvider.mediaUtils.setVideoDevice(dyteVideoDevice)
    }

    override val selectedVideoDevice: DyteVideoDevice?
        get() = controllerContainer.platformUtilsProvider.mediaUtils.getSelectedVideoDevice()

    override fun onVideoDevicesChanged() {
        TODO("Not yet implemented")
    }

    override fun onEnteredInRoom() {
        _roomJoined = true
    }

    override fun onUpdate() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfUpdate)
    }

    override fun onRemovedFromMeeting() {
        // Teardown runs on serialScope, so this returns at once. The order is video, SFU call,
        // socket controller, socket service, and OnHostKicked is raised last.
        serialScope.launch {
            controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
            controllerContainer.sfuUtils.leaveCall()
            controllerContainer.socketController.disconnect()
            controllerContainer.socketService.disconnect()
            controllerContainer.eventController.triggerEvent(DyteEventType.OnHostKicked)
        }
    }

    override fun onLeftFromRoom() {
        // Once this resets the flag, later audio toggles take the pre-join path again.
        _roomJoined = false
    }
}
