/*
 * Represents the local user in a joined meeting, adding preset permissions, wait-list status, OS
 * permission flags, device selection and video middlewares to the shared participant behaviour.
 * Almost every call goes to a controller in the container: selfController for media toggles and
 * devices, presetController for permissions and the design token, metaController for meeting-wide
 * media gates. Actions such as enableAudio, setVideoDevice and setDisplayName are launched on
 * serialScope and return without waiting, while queries such as canDoParticipantHostControls block
 * the caller until a result is computed on serialScope's context. toMap extends the parent map
 * with preset and system permission entries.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.media.DyteAndroidVideoMiddleware
import io.evbenor.core.media.DyteVideoMiddlewares
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.SelfPermissions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class DyteSelfParticipant internal constructor(
    override val id: String,
    override val userId: String,
    override var name: String,
    override val picture: String?,
    override val isHost: Boolean,
    override val clientSpecificId: String?,
    override val flags: ParticipantFlags,
    override val presetName: String,
    controllerContainer: IControllerContainer
) : DyteJoinedMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    clientSpecificId,
    flags,
    presetName,
    controllerContainer
) {
    /**
     * Read from the preset controller once, when this object is built.
     */
    val permissions: SelfPermissions =
        controllerContainer.presetController.permissions

    internal var _waitListStatus = WaitListStatus.NONE

    val waitListStatus: WaitListStatus
        get() = _waitListStatus

    /**
     * Starts from the OS camera permission state at construction; the internal setter lets other
     * code update it later, and isCameraPermissionGranted reads it.
     */
    internal var _cameraPermissionGranted: Boolean =
        controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)
    val isCameraPermissionGranted: Boolean
        get() = _cameraPermissionGranted

    internal var _microphonePermissionGranted: Boolean =
        controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)
    val isMicrophonePermissionGranted: Boolean
        get() = _microphonePermissionGranted

    fun getRoomJoined(): Boolean {
        return controllerContainer.selfController.roomJoined
    }

    fun getDesignToken(): DyteDesignToken {
        return controllerContainer.presetController.designToken
    }


    /**
     * The meeting-wide flag overrides the parent: when it is off this returns false without
     * calling super, otherwise the parent decides.
     */
    override fun fetchVideoEnabled(): Boolean {
        if(!controllerContainer.metaController.isVideoEnabled){
            return false
        }
        return super.fetchVideoEnabled()
    }

    override fun fetchAudioEnabled(): Boolean {
        if(!controllerContainer.metaController.isAudioEnabled){
            return false
        }
        return super.fetchAudioEnabled()
    }

    /**
     * The controller call runs in a coroutine on serialScope; this method returns without waiting
     * for it.
     */
    fun enableAudio() {
        serialScope.launch {
            controllerContainer.selfController.enableAudio()
        }
    }

    override fun disableAudio() {
        serialScope.launch {
            controllerContainer.selfController.disableAudio()
        }
    }

    fun enableVideo() {
        serialScope.launch {
            controllerContainer.selfController.enableVideo()
        }
    }

    override fun disableVideo() {
        serialScope.launch {
            controllerContainer.selfController.disableVideo()
        }
    }

    fun getSelfPreview(): VideoView {
        return controllerContainer.platformUtilsProvider.videoUtils.getSelfPreview()
    }

    /**
     * The assignment runs inside a serialScope coroutine rather than directly on the caller's
     * thread.
     */
    fun setDisplayName(name: String) {
        serialScope.launch {
            this@DyteSelfParticipant.name = name
        }
    }

    fun getAudioDevices(): List<DyteAudioDevice> {
        // runBlocking blocks the calling thread until the device list has been read.
        return runBlocking {
            controllerContainer.selfController.audioDevices
        }
    }

    fun getVideoDevices(): List<DyteVideoDevice> {
        return runBlocking {
            controllerContainer.selfController.videoDevices
        }
    }

    fun setAudioDevice(dyteAndroidDevice: DyteAudioDevice) {
        // Unlike setVideoDevice, this calls the controller directly on the caller's thread.
        controllerContainer.selfController.setDevice(dyteAndroidDevice)
    }

    fun setVideoDevice(dyteVideoDevice: DyteVideoDevice) {
        serialScope.launch {
            controllerContainer.selfController.setDevice(dyteVideoDevice)
        }
    }

    // Switch camera

    fun switchCamera() {
        val videoDevices = getVideoDevices()
        // Picks the first device whose type differs from the selected one, e.g. selected type A
        // and devices of types A then B gives the B device; getSelectedVideoDevice is re-read for
        // each element.
        val otherDevice = videoDevices.firstOrNull { it.type != getSelectedVideoDevice()?.type }
        // When every device shares the selected type, nothing is switched.
        if (otherDevice != null) {
            setVideoDevice(otherDevice)
        }
    }

    // Get current selected devices

    fun getSelectedVideoDevice(): DyteVideoDevice? {
        return controllerContainer.selfController.selectedVideoDevice
    }

    fun getSelectedAudioDevice(): DyteAudioDevice? {
        return controllerContainer.selfController.selectedAudioDevice
    }

    fun canDoParticipantHostControls(): Boolean {
        return runBlocking {
            // The check runs on serialScope's context while the caller stays blocked until it
            // returns.
            withContext(serialScope.coroutineContext) {
                canDoParticipantHostControlsInner(this@DyteSelfParticipant)
            }
        }
    }

    fun shouldShowSetupScreen(): Boolean {
        return runBlocking {
            withContext(serialScope.coroutineContext) {
                // A setup screen is wanted when the preset lets the user publish audio or video.
                permissions.media.canPublishAudio || permissions.media.canPublishVideo
            }
        }
    }

    fun shouldJoinMediaRoom(): Boolean {
        return runBlocking {
            withContext(serialScope.coroutineContext) {
                permissions.media.canPublishAudio
                        || permissions.media.canPublishVideo
                        || controllerContainer.stageController.stageStatus == StageStatus.ON_STAGE
            }
        }
    }

    fun addVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        // Middlewares are registered on DyteVideoMiddlewares, not stored in this participant
        // instance.
        DyteVideoMiddlewares.addVideoMiddleware(middleware)
    }

    fun removeVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        DyteVideoMiddlewares.removeVideoMiddleware(middleware)
    }

    fun getVideoMiddlewares(): List<DyteAndroidVideoMiddleware> {
        return DyteVideoMiddlewares.getVideoMiddlewares()
    }

    override fun toMap(): MutableMap<String, Any?> {
        // Copies the parent's map into a new HashMap, so adding keys leaves the map returned by
        // super untouched.
        val map = HashMap(super.toMap())
        map["selfPermissions"] = permissions.toMap()
        // Built from the current backing fields, so it shows the latest values set through the
        // internal setters.
        val systemPermissions: Map<String, Boolean> = hashMapOf(
            "isCameraPermissionGranted" to isCameraPermissionGranted,
            "isMicrophonePermissionGranted" to isMicrophonePermissionGranted
        )
        map["systemPermissions"] = systemPermissions
        return map
    }

}
