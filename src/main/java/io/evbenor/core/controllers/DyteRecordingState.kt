/*
 * Models the four recording stages and converts each one to and from a lowercase string kept in a
 * map.
 */
package io.evbenor.core.controllers

enum class DyteRecordingState {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING,
    ;

    companion object {
        /**
         * Any string outside the four lowercase names falls back to IDLE. For example, "Recording"
         * or "" both give IDLE.
         */
        fun fromMap(stage: String): DyteRecordingState {
            return when (stage) {
                "idle" -> IDLE
                "recording" -> RECORDING
                "starting" -> STARTING
                "stopping" -> STOPPING
                else -> IDLE
            }
        }
    }

    /**
     * Puts the name under the key "state", so fromMap(toMap()["state"]!!) returns the same
     * constant.
     */
    fun toMap(): Map<String, String> {
        val strState: String =
            when (this) {
                IDLE -> "idle"
                STARTING -> "starting"
                RECORDING -> "recording"
                STOPPING -> "stopping"
            }

        return HashMap<String, String>().apply {
            put("state", strState)
        }
    }
}
