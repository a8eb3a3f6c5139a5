package io.evbenor.core.platform

import io.evbenor.core.media.IDyteCommonMediaUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice

/**
 * The shared camera and microphone operations plus the platform's audio routing and device lists.
 * init must run before any other member.
 */
internal interface IDyteMediaUtils : IDyteCommonMediaUtils {
    fun init()
    fun routeAudioFromSpeakerphone()
    fun getAudioDevices(): List<DyteAudioDevice>
    fun setAudioDevice(device: DyteAudioDevice)
    /**
     * The selected-device getters are non-null by signature, so a current device must exist once
     * init has run.
     */
    fun getSelectedAudioDevice(): DyteAudioDevice
    fun getVideoDevices(): List<DyteVideoDevice>
    fun setVideoDevice(device: DyteVideoDevice)
    fun getSelectedVideoDevice(): DyteVideoDevice
}
