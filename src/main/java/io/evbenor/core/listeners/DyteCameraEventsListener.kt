package io.evbenor.core.listeners

/**
 * Local camera callbacks; the messages come from the platform camera and may be null.
 */
interface DyteCameraEventsListener {
    /**
     * Every callback defaults to a no-op, so override only those needed.
     */
    fun onCameraOpening(message: String?) = Unit
    fun onFirstFrameAvailable() = Unit
    fun onCameraFreezed(message: String?) = Unit
    fun onCameraError(message: String?) = Unit
    fun onCameraDisconnected() = Unit
}
