package io.evbenor.core.incallmanager

/**
 * Receives the events of an InCallManagerModule: "onAudioDeviceChanged" (no arguments) and
 * "Proximity" (a Bundle whose "isNear" tells whether something is close to the screen).
 */
internal interface InCallManagerEventCallbacks {
    /**
     * eventName is never null from InCallManagerModule; args is null for device changes.
     */
    fun onEvent(eventName: String?, args: Any?)
}
