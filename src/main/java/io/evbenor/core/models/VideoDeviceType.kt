/*
 * Lists camera kinds with their display names and converts each one to and from a map keyed by
 * "displayName".
 */
package io.evbenor.core.models

enum class VideoDeviceType(val displayName: String) {
    FRONT("Front camera"),
    REAR("Rear camera"),
    EXTERNAL("External");

    companion object {
        fun fromMap(map: Map<String, Any>): VideoDeviceType {
            // Any other value, including a missing key, decodes as EXTERNAL.
            return when (map["displayName"]) {
                "Front camera" -> FRONT
                "Rear camera" -> REAR
                else -> EXTERNAL
            }
        }
    }

    fun toMap(): MutableMap<String, Any>{
        return hashMapOf("displayName" to displayName)
    }
}
