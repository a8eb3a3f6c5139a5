/*
 * Converts a video device to and from a string-keyed map, storing the id under "id" and the device
 * type's own map under "type", so fromMap reverses toMap.
 */
package io.evbenor.core.models

data class DyteVideoDevice(
    val id: String,
    val type: VideoDeviceType
) {
    companion object {
        /**
         * Both casts throw if a key is missing or holds another type.
         */
        fun fromMap(map: Map<String, Any>): DyteVideoDevice {
            return DyteVideoDevice(
                id = map["id"] as String,
                type = VideoDeviceType.fromMap(map["type"] as Map<String, Any>)
            )
        }
    }

    fun toMap(): MutableMap<String, Any> {
        return hashMapOf(
            "id" to id,
            "type" to type.toMap()
        )
    }

}
