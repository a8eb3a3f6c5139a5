/*
 * Enumerates audio output routes, each with a wire string and a display label, and converts them
 * to and from string-keyed maps.
 */
package io.evbenor.core.models

enum class AudioDeviceType (val deviceType: String, val displayName: String) {
    WIRED("WIRED_HEADSET", "Headset"),
    SPEAKER("SPEAKER_PHONE", "Speaker"),
    BLUETOOTH("BLUETOOTH", "Bluetooth"),
    EAR_PIECE("EARPIECE", "Earpiece"),
    UNKNOWN("NONE", "Unknown");

    companion object {
        fun fromMap(map: Map<String, Any>): AudioDeviceType {
            // Only the deviceType key is read; a missing, null or unlisted value, including NONE,
            // falls to UNKNOWN, so toMap output round-trips.
            return when (map["deviceType"]) {
                "WIRED_HEADSET" -> WIRED
                "SPEAKER_PHONE" -> SPEAKER
                "BLUETOOTH" -> BLUETOOTH
                "EARPIECE" -> EAR_PIECE
                else -> UNKNOWN
            }
        }
    }

    fun toMap(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        map["deviceType"] = deviceType
        map["displayName"] = displayName
        return map
    }

}
