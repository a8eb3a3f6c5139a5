/*
 * Holds the token, room, media flags and base URL for joining a meeting, with a builder from a map
 * of arguments.
 */
package io.evbenor.core.models

data class DyteMeetingInfo(
    val authToken: String,
    val roomName: String? = null,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "https://api.cluster.dyte.in/v1"
) {
    companion object {
        /**
         * All five keys must be present with matching types; the constructor defaults are not used
         * here, so a missing or null value makes its cast throw.
         */
        fun fromMap(map: Map<String, Any?>): DyteMeetingInfo {
            val roomName = map["roomName"] as String
            val authToken = map["authToken"] as String
            val enableAudio = map["enableAudio"] as Boolean
            val enableVideo = map["enableVideo"] as Boolean
            val baseUrl = map["baseUrl"] as String
            return DyteMeetingInfo(roomName = roomName,
                authToken = authToken,
                enableAudio =  enableAudio,
                enableVideo = enableVideo,
                baseUrl = baseUrl)
        }
    }
}
