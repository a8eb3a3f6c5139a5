package io.evbenor.core.incallmanager

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Routes call audio over AudioManager to the speaker, the earpiece, a wired headset or a Bluetooth
 * headset. A device picked with selectAudioDevice is kept while it stays connected; otherwise
 * Bluetooth wins over wired, and wired over the default device. A newly connected device takes
 * over from the picked one.
 */
internal class InCallManagerModule(
    activity: Activity,
    private val callbacks: InCallManagerEventCallbacks,
) {
    enum class AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var defaultAudioDevice = AudioDevice.SPEAKER_PHONE
    /**
     * Set by selectAudioDevice; cleared when a device appears that was not there before.
     */
    private var pickedAudioDevice: AudioDevice? = null
    private var selectedAudioDevice: AudioDevice? = null
    /**
     * The last device set seen; onDevicesChanged compares against it to skip changes that add or
     * remove no device this class offers.
     */
    private var audioDevices: Set<AudioDevice> = emptySet()
    private var started = false

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = onDevicesChanged()

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = onDevicesChanged()
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Binary near or far: any reading below maximumRange counts as near, e.g. 0 cm on a
            // sensor with a 5 cm range.
            val isNear = event.values[0] < event.sensor.maximumRange
            callbacks.onEvent("Proximity", Bundle().apply { putBoolean("isNear", isNear) })
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Switches to communication mode, routes the audio and starts reporting device changes. With
     * auto and media "audio" the proximity sensor is reported too. No ringback tone is played, so
     * ringbackUriType is not used. Later calls do nothing.
     */
    fun start(media: String, auto: Boolean, ringbackUriType: String) {
        // Keeps the device callback and sensor listener from being registered twice.
        if (started) return
        started = true
        // Set before the first updateAudioRoute so the first route is made in communication mode.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        updateAudioRoute()
        // Callbacks are posted to the main looper. Registering also reports the devices present
        // now, which onDevicesChanged ignores, since updateAudioRoute has just stored the same
        // set.
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        // On devices without a proximity sensor this step is skipped without error.
        if (auto && media == "audio") {
            sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
                sensorManager.registerListener(proximityListener, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    /** The devices audio can be routed to now. */
    fun getAudioDevices(): Set<AudioDevice> {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        // The speaker is always offered, and listed first.
        val devices = linkedSetOf(AudioDevice.SPEAKER_PHONE)
        if (outputs.any { it in WIRED_TYPES }) {
            devices += AudioDevice.WIRED_HEADSET
        } else if (AudioDeviceInfo.TYPE_BUILTIN_EARPIECE in outputs) {
            // A wired headset takes the earpiece's route, so only one of them is offered.
            devices += AudioDevice.EARPIECE
        }
        // Only the SCO type counts as Bluetooth; an A2DP-only output is not offered.
        if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO in outputs) devices += AudioDevice.BLUETOOTH
        return devices
    }

    /** The device used when no headset is connected and none was picked. */
    fun setDefaultAudioDevice(device: AudioDevice) {
        defaultAudioDevice = device
        // Before start the new default is only stored; start routes with it.
        if (started) updateAudioRoute()
    }

    fun selectAudioDevice(device: AudioDevice) {
        // Stored even if the device is absent; routing falls back until it appears, unless a newly
        // added device clears the pick first.
        pickedAudioDevice = device
        updateAudioRoute()
    }

    /** Null until the audio has been routed. */
    fun getSelectedAudioDevice(): AudioDevice? = selectedAudioDevice

    private fun onDevicesChanged() {
        val available = getAudioDevices()
        if (available == audioDevices) return
        // A device that was not there before clears the pick, so plugging in a headset takes over
        // from a picked speaker; removals keep the pick.
        if (!audioDevices.containsAll(available)) pickedAudioDevice = null
        updateAudioRoute()
        callbacks.onEvent("onAudioDeviceChanged", null)
    }

    private fun updateAudioRoute() {
        val available = getAudioDevices()
        audioDevices = available
        // Example: a picked EARPIECE with a wired headset in is not offered, so WIRED_HEADSET is
        // used; a default EARPIECE on a device without one ends at SPEAKER_PHONE.
        val device = pickedAudioDevice?.takeIf { it in available }
            ?: listOf(AudioDevice.BLUETOOTH, AudioDevice.WIRED_HEADSET).firstOrNull { it in available }
            ?: defaultAudioDevice.takeIf { it in available }
            ?: AudioDevice.SPEAKER_PHONE
        route(device)
    }

    /**
     * Suppresses the deprecation warnings of the SCO and speakerphone calls.
     */
    @Suppress("DEPRECATION")
    private fun route(device: AudioDevice) {
        // SCO is stopped only if it was on, so switching between speaker and earpiece leaves
        // Bluetooth alone.
        if (device == AudioDevice.BLUETOOTH) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        // Earpiece, wired and Bluetooth all turn speakerphone off; which of them plays then
        // depends on SCO and what is plugged in.
        audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
        selectedAudioDevice = device
    }

    private companion object {
        val WIRED_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
    }
}
