// Stand-in for the native WebRTC engine's factory, sources, tracks and streams: plain objects that
// keep their ids, enabled flags, ended state and sinks. Nothing captures, encodes or sends media.
package org.webrtc

import android.os.Handler
import android.os.HandlerThread

class PeerConnectionFactory {
    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    fun createLocalMediaStream(id: String): MediaStream = MediaStream(id)
}

/** String key/value pairs a source is created with. */
class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()
}

class AudioSource(val constraints: MediaConstraints)

class VideoSource(val isScreencast: Boolean) {
    var videoProcessor: VideoProcessor? = null
        private set

    fun setVideoProcessor(processor: VideoProcessor?) {
        videoProcessor = processor
    }
}

open class MediaStreamTrack(val id: String) {
    var enabled = true
    var ended = false
}

class AudioTrack(id: String, val source: AudioSource? = null) : MediaStreamTrack(id)

class VideoTrack(id: String, val source: VideoSource? = null) : MediaStreamTrack(id) {
    val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}

class MediaStream(val id: String)

class EglBase {
    class Context

    val eglBaseContext = Context()
}

/** Owns the thread frames are posted to; the thread is started on first use of [handler]. */
class SurfaceTextureHelper private constructor(private val threadName: String) {
    private val thread by lazy { HandlerThread(threadName).apply { isDaemon = true; start() } }

    val handler: Handler by lazy { Handler(thread.looper) }

    /**
     * Disposing before handler was used starts the thread only to quit it; WebRTC's create starts
     * the thread at once.
     */
    fun dispose() {
        thread.quitSafely()
    }

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(threadName)
    }
}
