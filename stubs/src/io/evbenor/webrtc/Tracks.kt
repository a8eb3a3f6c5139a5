// Stand-in for the WebRTC media engine's track and stream wrappers: a track keeps its id, kind,
// enabled flag and ready state, a video track the sinks added to it, a stream its tracks.
package io.evbenor.webrtc

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

enum class MediaStreamTrackKind { Audio, Video }

sealed class MediaStreamTrackState {
    object Live : MediaStreamTrackState()
    object Ended : MediaStreamTrackState()
}

abstract class MediaStreamTrack(val android: org.webrtc.MediaStreamTrack, val kind: MediaStreamTrackKind) {
    val id: String get() = android.id
    var enabled: Boolean by android::enabled
    val readyState: MediaStreamTrackState
        get() = if (android.ended) MediaStreamTrackState.Ended else MediaStreamTrackState.Live

    /** Ends the track for good; it stays readable but is no longer Live. */
    open fun stop() {
        android.ended = true
    }
}

class AudioStreamTrack(
    android: AudioTrack,
    val source: AudioSource? = null,
) : MediaStreamTrack(android, MediaStreamTrackKind.Audio)

class VideoStreamTrack(
    android: VideoTrack,
    val captureController: CameraVideoCaptureController? = null,
) : MediaStreamTrack(android, MediaStreamTrackKind.Video) {
    private val video = android
    val sinks: Set<VideoSink> get() = video.sinks

    fun addSink(sink: VideoSink) = video.addSink(sink)

    fun removeSink(sink: VideoSink) = video.removeSink(sink)

    /** Turns the capture to the other camera; a track with no capture (a remote one) ignores it. */
    suspend fun switchCamera() {
        captureController?.switchCamera()
    }

    override fun stop() {
        super.stop()
        video.sinks.clear()
    }
}

class MediaStream(val android: org.webrtc.MediaStream) {
    val id: String get() = android.id
    private val _tracks = mutableListOf<MediaStreamTrack>()
    val tracks: List<MediaStreamTrack> get() = _tracks.toList()

    fun addTrack(track: MediaStreamTrack) {
        if (track !in _tracks) _tracks.add(track)
    }

    /** Ends every track and empties the stream. */
    fun release() {
        _tracks.forEach { it.stop() }
        _tracks.clear()
    }
}

fun MediaStream.getAudioTracks(): List<AudioStreamTrack> = tracks.filterIsInstance<AudioStreamTrack>()

fun MediaStream.getVideoTracks(): List<VideoStreamTrack> = tracks.filterIsInstance<VideoStreamTrack>()

fun MediaStreamTrack.getReadyState(): MediaStreamTrackState = readyState

@JvmName("readyStateOf")
fun getReadyState(track: MediaStreamTrack): MediaStreamTrackState = track.readyState
