/*
 * Pairs a device id with its AudioDeviceType and converts it to and from nested maps, handing the
 * type part to AudioDeviceType.
 */
package io.evbenor.core.models

data class DyteAudioDevice (val id: String, val type: AudioDeviceType) {

    companion object {
        fun fromMap(map: Map<String, Any>): DyteAudioDevice {
            val id = map["id"] as String
            // The type entry must be a nested map like toMap writes; a missing id or type makes
            // the cast throw.
            val type = AudioDeviceType.fromMap(map["type"] as Map<String, Any>)
            return DyteAudioDevice(id, type)
        }
    }

    fun toMap(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        map["id"] = id
        map["type"] = type.toMap()
        return map
    }
}
