package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.webrtc.VideoStreamTrack

/**
 * The self-media side of a selective forwarding unit client, shared by the room-node
 * (IDyteMediaSoupUtils) and the Hive (IDyteHive) paths. init must run before any other member.
 */
internal interface IDyteSFUUtils {
    fun init(controllerContainer: IControllerContainer)

    /** The local audio track (typed Any?) and video track; either is null while not created. */
    val selfTrack: Pair<Any?, VideoStreamTrack?>

    /** Starts sending the local tracks the preset and the permissions allow. */
    suspend fun produceMedia()

    /**
     * Mute and unmute suspend and report a Boolean. The two paths share only this signature, so
     * each decides what its result means.
     */
    suspend fun muteSelfAudio(): Boolean
    suspend fun unmuteSelfAudio(): Boolean
    suspend fun muteSelfVideo(): Boolean
    suspend fun unmuteSelfVideo(): Boolean

    /** Flips the camera of the enabled local video track. */
    fun switchCamera()

    /** Stops all sending and receiving and releases the local media. */
    suspend fun leaveCall()
}
