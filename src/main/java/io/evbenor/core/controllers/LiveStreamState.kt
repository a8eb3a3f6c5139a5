package io.evbenor.core.controllers

enum class LiveStreamState {
    NONE,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED,
    ERRORED,
    ;

    companion object {
        /**
         * Unknown strings read as NONE, so a new server value does not throw.
         */
        fun fromMap(state: String): LiveStreamState {
            // toMap and fromMap round-trip every constant; "none" has no branch of its own but
            // still lands on NONE through else.
            return when (state) {
                "starting" -> STARTING
                "started" -> STARTED
                "stopping" -> STOPPING
                "stopped" -> STOPPED
                "errored" -> ERRORED
                else -> NONE
            }
        }
    }

    /**
     * Produces {"state": "<lowercase name>"}, the strings fromMap accepts.
     */
    fun toMap(): Map<String, String> {
        return hashMapOf("state" to name.lowercase())
    }
}
