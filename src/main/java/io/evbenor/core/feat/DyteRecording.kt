/*
 * Forwards recording-state reads and start/stop calls to the container's recordingController and
 * caches nothing, so each read returns the controller's current state.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.IControllerContainer

class DyteRecording internal constructor(private val controller: IControllerContainer) {
    val recordingState: DyteRecordingState
        get() = controller.recordingController.state

    /**
     * Snapshot under one key, read at call time.
     */
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["recordingState"] = recordingState
        return map
    }

    fun start() {
        controller.recordingController.start()
    }

    fun stop() {
        controller.recordingController.stop()
    }
}
