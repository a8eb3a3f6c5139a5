/*
 * Builds a local MediaStream from a constraints builder. It adds a microphone track and a camera
 * track only for the sections that are set, and checks each one's permission first. Camera frames
 * pass through a VideoProcessor: with no video middlewares they go to the sink unchanged;
 * otherwise each frame becomes a Bitmap, runs through the middlewares in order, and is rebuilt as
 * an I420 VideoFrame on the SurfaceTextureHelper's thread by bitmapToVideoFrame. The capture
 * callback and the task it posts share the newFrame variable, and every processed frame writes its
 * size to static fields of DyteVideoFrame.
 */
package io.evbenor.core.media

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils

import androidx.core.content.ContextCompat

import io.evbenor.webrtc.ApplicationContextHolder
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CameraPermissionException
import io.evbenor.webrtc.CameraVideoCaptureController
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder
import io.evbenor.webrtc.RecordAudioPermissionException
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import io.evbenor.webrtc.toMandatoryMap
import io.evbenor.webrtc.toOptionalMap
import io.evbenor.webrtc.yuv.YuvFrame

import java.util.UUID

import org.webrtc.MediaConstraints
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvConverter

internal object DyteUserMediaImpl : DyteUserMedia {
    /**
     * The caller's lambda is applied to a fresh builder before any constraint is read. A failed
     * permission check throws before any source for that kind is made, so the returned stream
     * holds zero, one or two tracks.
     */
    override suspend fun getUserMedia(streamConstraints: MediaStreamConstraintsBuilder.() -> Unit): MediaStream {
        val builder = MediaStreamConstraintsBuilder()
        streamConstraints(builder)

        val constraints = builder.constraints
        var audioTrack: AudioStreamTrack? = null

        if (constraints.audio != null) {
            checkRecordAudioPermission()

            val audioConstraints = constraints.audio!!

            val mediaConstraints = MediaConstraints()
            // The mandatory and optional lists are both filled from the audio constraints, with
            // keys and values turned into strings by toString.
            mediaConstraints.mandatory.addAll(
                toMandatoryMap(audioConstraints)
                    .map { MediaConstraints.KeyValuePair(it.key.toString(), it.value.toString()) }
            )
            mediaConstraints.optional.addAll(
                toOptionalMap(constraints.audio!!)
                    .map { MediaConstraints.KeyValuePair(it.key.toString(), it.value.toString()) }
            )

            val androidAudioSource =
                WebRtc.peerConnectionFactory.createAudioSource(mediaConstraints)
            // A random UUID as the track id gives each call a distinct id, and the same is done
            // for the video track and the stream.
            val track = WebRtc.peerConnectionFactory
                .createAudioTrack(UUID.randomUUID().toString(), androidAudioSource)

            audioTrack = AudioStreamTrack(track!!, androidAudioSource)
        }

        var videoTrack: VideoStreamTrack? = null
        // Written both by the capture callback and by the task posted to the helper's thread, so
        // it holds whichever frame was set last.
        var newFrame: VideoFrame? = null

        if (constraints.video != null) {
            checkCameraPermission()

            // Made only for video, once the camera may be used: it holds a thread of its own.
            val textureHelper = SurfaceTextureHelper.create(
                "CaptureThread",
                WebRtc.rootEglBase.eglBaseContext
            )

            val androidVideoSource = WebRtc.peerConnectionFactory.createVideoSource(false)

            // Runs captured frames through the video middlewares; a null result drops the frame.
            androidVideoSource.setVideoProcessor(object : VideoProcessor {
                private var _sink: VideoSink? = null

                override fun onCapturerStarted(success: Boolean) {
                    // no-op
                }

                override fun onCapturerStopped() {
                    // no-op
                }

                override fun onFrameCaptured(videoFrame: VideoFrame?) {

                    if (DyteVideoMiddlewares.videoMiddlewares.isNotEmpty()) {
                        val image: Bitmap = YuvFrame(
                            videoFrame!!,
                            0,
                            videoFrame.timestampNs
                        ).bitmap!!

                        // These static fields are overwritten on every processed frame, so they
                        // always hold the size of the most recent captured frame.
                        DyteVideoFrame.FRAME_HEIGHT = image.height
                        DyteVideoFrame.FRAME_WIDTH = image.width

                        var middlewareFrame: DyteVideoFrame? = DyteVideoFrame.fromBitmap(image)

                        // Each middleware receives the previous one's output, and the first null
                        // stops the chain. For example, with three middlewares where the second
                        // returns null, the third is never called and the frame is dropped.
                        for (middleware in DyteVideoMiddlewares.videoMiddlewares) {
                            middlewareFrame = middleware.onVideoFrame(middlewareFrame!!)
                            if (middlewareFrame == null) {
                                break
                            }
                        }

                        // The conversion back to a VideoFrame makes GL calls, so it runs on the
                        // helper's own thread and not on the capture callback.
                        textureHelper.handler.post {
                            var skipped = false

                            if (middlewareFrame == null) {
                                skipped = true
                            } else {
                                newFrame = bitmapToVideoFrame(
                                    bitmap = middlewareFrame!!.toBitmap(),
                                    timestampNs = videoFrame.timestampNs,
                                    textureHelper = textureHelper
                                )
                            }
                            if (!skipped) {
                                _sink?.onFrame(newFrame)
                                // The sink keeps its own reference if it needs one; the frame made
                                // here, with its I420 buffer, is released once delivered.
                                newFrame?.release()
                            }
                        }
                    } else {
                        // With no middlewares, the captured frame goes to the sink as-is and is
                        // not released here.
                        newFrame = videoFrame

                        _sink?.onFrame(newFrame)
                    }
                }

                // Until a sink is set, the safe calls above deliver frames to no one.
                override fun setSink(sink: VideoSink?) {
                    _sink = sink
                }
            })


            // Camera capture feeds androidVideoSource, so every frame it produces passes through
            // the processor above.
            val captureController = CameraVideoCaptureController(
                constraints.video!!,
                androidVideoSource,
                textureHelper!!
            )

            val androidVideoTrack =
                WebRtc.peerConnectionFactory
                    .createVideoTrack(UUID.randomUUID().toString(), androidVideoSource)

            videoTrack = VideoStreamTrack(androidVideoTrack!!, captureController)
        }

        val androidMediaStream = WebRtc.peerConnectionFactory
            .createLocalMediaStream(UUID.randomUUID().toString())

        val mediaStream = MediaStream(androidMediaStream)

        // Tracks are added audio first and then video, skipping any that were not requested.
        audioTrack?.let(mediaStream::addTrack)
        videoTrack?.let(mediaStream::addTrack)

        return mediaStream
    }

    /** Checks if the CAMERA permission is granted. If not, throws an exception. */
    private fun checkCameraPermission() {
        val cameraPermission = ContextCompat.checkSelfPermission(
            ApplicationContextHolder.context,
            Manifest.permission.CAMERA
        )

        // checkSelfPermission returns either granted or denied, so only a denied result throws.
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            throw CameraPermissionException()
        }
    }

    /** Checks if the RECORD_AUDIO permission is granted. If not, throws an exception. */
    private fun checkRecordAudioPermission() {
        val recordAudioPermission = ContextCompat.checkSelfPermission(
            ApplicationContextHolder.context,
            Manifest.permission.RECORD_AUDIO
        )

        if (recordAudioPermission == PackageManager.PERMISSION_DENIED) {
            throw RecordAudioPermissionException()
        }
    }

    /**
     * Uploads the bitmap into a new GL texture, wraps it as an RGB texture buffer, and converts it
     * to an I420 copy. It must run on the helper's thread, because every GL call here needs that
     * thread's context.
     */
    private fun bitmapToVideoFrame(bitmap: Bitmap, timestampNs: Long, textureHelper: SurfaceTextureHelper): VideoFrame {
        val yuvConverter = YuvConverter()
        val textureBuffer: TextureBufferImpl
        val textureID = IntArray(1)
        GLES20.glGenTextures(1, textureID, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0])
        val mirroringTransformation = Matrix()
        // A scale of -1 on x maps each point x to -x, which mirrors the image horizontally; y is
        // left as it is.
        mirroringTransformation.setScale(-1f, 1f)
        // The last argument deletes the texture when the buffer is released, and the release below
        // triggers it.
        textureBuffer = TextureBufferImpl(
            bitmap.width,
            bitmap.height,
            VideoFrame.TextureBuffer.Type.RGB,
            textureID[0],
            mirroringTransformation,
            textureHelper.handler,
            yuvConverter,
            { GLES20.glDeleteTextures(1, textureID, 0) }
        )

        // Nearest filtering samples single texels with no interpolation, for both minification and
        // magnification.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        )
        // Fills mip level 0 of the bound texture from the bitmap, so its size matches the width
        // and height given to the buffer.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

        val buffer = textureBuffer.toI420()
        // The I420 copy is all the frame keeps: the texture and the converter's GL resources are
        // freed here, on the thread that made them.
        textureBuffer.release()
        yuvConverter.release()
        // The third argument is the timestamp of the captured frame, and the frame carries a
        // 180-degree rotation.
        return VideoFrame(buffer, 180, timestampNs)
    }
}
