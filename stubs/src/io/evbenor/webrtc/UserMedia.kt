// Stand-in for the WebRTC media engine's user-media side: constraints, the simulated device list,
// the camera capture controller and the shared factory. No camera or microphone is opened.
package io.evbenor.webrtc

import android.annotation.SuppressLint
import android.content.Context
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

class CameraPermissionException : Exception("Camera permission not granted")

class RecordAudioPermissionException : Exception("Record audio permission not granted")

@SuppressLint("StaticFieldLeak")
object ApplicationContextHolder {
    private var given: Context? = null
    /** The context given by the app, else the running application's: the library sets itself up at app start. */
    var context: Context
        get() = given ?: android.app.ActivityThread.currentApplication()
        set(value) { given = value }
}

object WebRtc {
    val peerConnectionFactory by lazy { PeerConnectionFactory() }
    val rootEglBase by lazy { EglBase() }
}

/** Values under [mandatory] must be met, those under [optional] are preferences. */
class AudioTrackConstraints {
    val mandatory = mutableMapOf<String, Any>()
    val optional = mutableMapOf<String, Any>()
}

enum class FacingMode { User, Environment }

class VideoTrackConstraints {
    var facingMode: FacingMode = FacingMode.User
    var width: Int? = null
    var height: Int? = null
    var frameRate: Int? = null
}

class MediaStreamConstraints {
    var audio: AudioTrackConstraints? = null
    var video: VideoTrackConstraints? = null
}

class MediaStreamConstraintsBuilder {
    val constraints = MediaStreamConstraints()

    fun audio(enabled: Boolean = true) {
        constraints.audio = if (enabled) AudioTrackConstraints() else null
    }

    fun audio(build: AudioTrackConstraints.() -> Unit) {
        constraints.audio = AudioTrackConstraints().apply(build)
    }

    fun video(enabled: Boolean = true) {
        constraints.video = if (enabled) VideoTrackConstraints() else null
    }

    fun video(build: VideoTrackConstraints.() -> Unit) {
        constraints.video = VideoTrackConstraints().apply(build)
    }
}

fun toMandatoryMap(constraints: AudioTrackConstraints): Map<String, Any> = constraints.mandatory

fun toOptionalMap(constraints: AudioTrackConstraints): Map<String, Any> = constraints.optional

/** Drives the camera feeding [source]; here it only keeps which camera is facing. */
class CameraVideoCaptureController(
    val constraints: VideoTrackConstraints,
    val source: VideoSource,
    val textureHelper: SurfaceTextureHelper,
) {
    var facingMode = constraints.facingMode
        private set

    fun switchCamera() {
        facingMode = if (facingMode == FacingMode.User) FacingMode.Environment else FacingMode.User
    }
}

enum class MediaDeviceKind { AudioInput, VideoInput }

class MediaDeviceInfo(val deviceId: String, val label: String, val kind: MediaDeviceKind)

object MediaDevices {
    /** The simulated device has a front and a back camera and one microphone. */
    suspend fun enumerateDevices(): List<MediaDeviceInfo> = listOf(
        MediaDeviceInfo("camera-front", "Front camera", MediaDeviceKind.VideoInput),
        MediaDeviceInfo("camera-back", "Back camera", MediaDeviceKind.VideoInput),
        MediaDeviceInfo("microphone", "Microphone", MediaDeviceKind.AudioInput),
    )
}
