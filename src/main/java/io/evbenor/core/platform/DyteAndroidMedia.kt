/*
 * Bridges the SDK's media-device interface to Android, taking cameras from DyteCameraManager and
 * audio routes from InCallManagerModule. init must run first: it builds both helpers, fills the
 * device lists and picks the defaults (front camera, speakerphone). Audio types are translated
 * between the module's AudioDevice enum and AudioDeviceType in both directions. The module calls
 * back into onEvent, which reloads the audio list on route changes and broadcasts
 * OnAudioDevicesChanged.
 */
package io.evbenor.core.platform

import android.app.Activity
import android.app.Application
import android.os.Bundle

import io.evbenor.core.cameramanager.DyteCameraManager
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.incallmanager.InCallManagerEventCallbacks
import io.evbenor.core.incallmanager.InCallManagerModule
import io.evbenor.core.media.DyteCommonMediaUtils
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.observability.DyteLogger

internal class DyteAndroidMedia(private val utilsProvider: IDytePlatformUtilsProvider): DyteCommonMediaUtils(), IDyteMediaUtils, InCallManagerEventCallbacks {

    private val videoDevices = ArrayList<DyteVideoDevice>()
    /**
     * Rebuilt in place by loadAudioDevices during init and on every onAudioDeviceChanged event;
     * getAudioDevices returns this same instance, so a held reference reflects later reloads.
     */
    private val audioDevices = ArrayList<DyteAudioDevice>()
    /**
     * Null until init finds a FRONT camera or setVideoDevice is called; getSelectedVideoDevice
     * falls back to the first camera while it is null.
     */
    private var selectedVideoDevice: DyteVideoDevice? = null
    private lateinit var  inCallManagerModule: InCallManagerModule
    private lateinit var dyteCameraManager: DyteCameraManager


    override fun init() {
        // Both helpers are lateinit, so any other method called before init throws
        // UninitializedPropertyAccessException.
        dyteCameraManager =
            DyteCameraManager(utilsProvider.platformUtils.getAndroidApplicationContext() as Application)

        videoDevices.clear()

        videoDevices.addAll(
            dyteCameraManager.getCameraDevices()
        )


        DyteLogger.info("LocalMediaHandler::video_devices::${videoDevices.map { it.type }}")
        // If no camera reports FRONT, the selection stays null rather than picking another camera.
        selectedVideoDevice = videoDevices.firstOrNull { videoDevice ->
            videoDevice.type == VideoDeviceType.FRONT
        }

        inCallManagerModule = InCallManagerModule(
            utilsProvider.platformUtils.getActivity() as Activity,
            this
        )
        inCallManagerModule.start("audio", true, "")
        loadAudioDevices()
        DyteLogger.info("LocalMediaHandler::audio_devices::${audioDevices.map { it.type }}")
        inCallManagerModule.setDefaultAudioDevice(InCallManagerModule.AudioDevice.SPEAKER_PHONE)
    }

    override fun routeAudioFromSpeakerphone() {

    }

    private fun loadAudioDevices() {
        val devices = inCallManagerModule.getAudioDevices()
        audioDevices.clear()

        // Each module route maps to one AudioDeviceType with a fixed id string; NONE becomes an
        // UNKNOWN entry, so the list can contain it.
        devices.forEach { audioDevice ->
            when (audioDevice) {
                InCallManagerModule.AudioDevice.SPEAKER_PHONE -> audioDevices.add(DyteAudioDevice("speaker", AudioDeviceType.SPEAKER))
                InCallManagerModule.AudioDevice.WIRED_HEADSET -> audioDevices.add(DyteAudioDevice("wired", AudioDeviceType.WIRED))
                InCallManagerModule.AudioDevice.EARPIECE -> audioDevices.add(DyteAudioDevice("earpiece", AudioDeviceType.EAR_PIECE))
                InCallManagerModule.AudioDevice.BLUETOOTH -> audioDevices.add(DyteAudioDevice("bluetooth", AudioDeviceType.BLUETOOTH))
                InCallManagerModule.AudioDevice.NONE -> audioDevices.add(DyteAudioDevice("unknown", AudioDeviceType.UNKNOWN))
            }
        }
    }

    override fun getAudioDevices(): List<DyteAudioDevice> {
        return audioDevices
    }

    /**
     * Inverse of the mapping in loadAudioDevices; UNKNOWN or any other type is ignored and the
     * current route is left unchanged.
     */
    override fun setAudioDevice(device: DyteAudioDevice) {
        DyteLogger.info("LocalMediaHandler::setAudioDevice::${device.type}")
        when(device.type) {
            AudioDeviceType.WIRED -> inCallManagerModule.selectAudioDevice(InCallManagerModule.AudioDevice.WIRED_HEADSET)
            AudioDeviceType.SPEAKER -> inCallManagerModule.selectAudioDevice(InCallManagerModule.AudioDevice.SPEAKER_PHONE)
            AudioDeviceType.BLUETOOTH -> inCallManagerModule.selectAudioDevice(InCallManagerModule.AudioDevice.BLUETOOTH)
            AudioDeviceType.EAR_PIECE -> inCallManagerModule.selectAudioDevice(InCallManagerModule.AudioDevice.EARPIECE)
            else -> {
                // do nothing
            }
        }
    }

    override fun getSelectedAudioDevice(): DyteAudioDevice {
        var audioDevice = DyteAudioDevice("unknowm", AudioDeviceType.UNKNOWN)
        // Compares each loaded type's deviceType string with the enum name of the route the module
        // reports; if the module returns null or nothing matches, an UNKNOWN placeholder is
        // returned.
        inCallManagerModule.getSelectedAudioDevice()?.let { curDevice ->
            audioDevices.firstOrNull { systemAudioDevice ->
                systemAudioDevice.type.deviceType == curDevice.name
            }?.let {
                audioDevice = it
            }
        }
        return audioDevice
    }

    override fun getVideoDevices(): List<DyteVideoDevice> {
        return videoDevices
    }

    override fun setVideoDevice(device: DyteVideoDevice) {
        DyteLogger.info("LocalMediaHandler::setVideoDevice::${device.type}")
        // switchCamera is given no target, so it is called only when the requested device differs
        // (by equals) from the tracked one, and the tracked device is updated afterwards.
        if(selectedVideoDevice != device) {
            utilsProvider.controllerContainer.sfuUtils.switchCamera()
            selectedVideoDevice = device
        }
    }

    override fun getSelectedVideoDevice(): DyteVideoDevice {
        // With no selection and an empty camera list, first() throws NoSuchElementException.
        return selectedVideoDevice ?: videoDevices.first()
    }

    override fun onEvent(eventName: String?, args: Any?) {
        when(eventName) {
            "onAudioDeviceChanged" -> {
                DyteLogger.info("LocalMediaHandler::onAudioDeviceChanged")
                // The list is reloaded before the event fires so listeners that call
                // getAudioDevices see the new routes.
                loadAudioDevices()
                utilsProvider
                    .controllerContainer
                    .eventController
                    .triggerEvent(DyteEventType.OnAudioDevicesChanged)
            }

            "onAudioFocusChange" -> {

            }
            "WiredHeadset" -> {

            }

            "MediaButton" -> {

            }

            "Proximity" -> {
                val isNear = (args as Bundle?)?.getBoolean("isNear") ?: false
            }

            "NoisyAudio" -> {

            }

            else -> {
                // do nothing
            }
        }
    }
}
