package io.evbenor.core.listeners

/**
 * Local microphone failures, each with the platform's message.
 */
interface DyteMicrophoneEventsListener {
    /**
     * Init, start and running failures are told apart by which method fires.
     */
    fun onAudioTrackInitError(message: String) = Unit
    fun onAudioTrackStartError(message: String) = Unit
    fun onAudioTrackError(message: String) = Unit
}
