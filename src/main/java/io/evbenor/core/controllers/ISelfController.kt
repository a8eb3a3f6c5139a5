package io.evbenor.core.controllers

import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice

/**
 * Responsible for maintaining local client data.
 */

internal interface ISelfController {

    /**
     * Whether the local participant has joined the room.
     */
    val roomJoined: Boolean

    /**
     * The local participant model kept by this controller.
     */
    val self: DyteSelfParticipant

    /**
     * Suspending request to pause the microphone; onAudioDisabled is the callback once it is
     * paused.
     */
    suspend fun disableAudio()

    /**
     * Invoked when local microphone is paused.
     */
    fun onAudioDisabled()

    /**
     * Suspending request to unpause the microphone; onAudioEnabled follows once it succeeds.
     */
    suspend fun enableAudio()

    /**
     * Invoked when local microphone is unpaused.
     */
    fun onAudioEnabled()

    /**
     * Suspending request to pause video; onVideoDisabled reports the result.
     */
    suspend fun disableVideo()

    /**
     * Invoked when local video is paused.
     */
    fun onVideoDisabled()

    /**
     * Suspending request to unpause video; onVideoEnabled receives the new video producer ID.
     */
    suspend fun enableVideo()

    /**
     * Invoked when local video is unpaused.
     */
    fun onVideoEnabled(videoProducerId: String)

    /**
     * Audio devices that can be passed to setDevice.
     */
    val audioDevices: List<DyteAudioDevice>

    /**
     * Overloaded by device type; this overload selects an audio device.
     */
    fun setDevice(dyteAudioDevice: DyteAudioDevice)

    /**
     * Returns null when no audio device is selected.
     */
    val selectedAudioDevice: DyteAudioDevice?

    fun onAudioDevicesChanged()

    /**
     * Video devices that can be passed to setDevice.
     */
    val videoDevices: List<DyteVideoDevice>

    /**
     * Overload that selects a video device.
     */
    fun setDevice(dyteVideoDevice: DyteVideoDevice)

    /**
     * Returns null when no video device is selected.
     */
    val selectedVideoDevice: DyteVideoDevice?

    fun onVideoDevicesChanged()

    /**
     * Called once the local participant has entered the room.
     */
    fun onEnteredInRoom()

    /**
     * Called once the local participant has left the room.
     */
    fun onLeftFromRoom()

    fun onUpdate()

    /**
     * Called when the local participant is removed from the meeting.
     */
    fun onRemovedFromMeeting()
}
