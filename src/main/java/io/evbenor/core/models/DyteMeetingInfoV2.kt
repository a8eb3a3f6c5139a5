/*
 * Holds the auth token, media flags and API base URL for joining, built from a map of arguments.
 */
package io.evbenor.core.models

data class DyteMeetingInfoV2(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String = "https://api.cluster.dyte.in/v2"
) {
    companion object {
        /**
         * Every key must hold a non-null value of the cast type, else the cast throws; defaults
         * apply only to direct construction.
         */
        fun fromMap(map: Map<String, Any?>): DyteMeetingInfoV2 {
            val authToken = map["authToken"] as String
            val enableAudio = map["enableAudio"] as Boolean
            val enableVideo = map["enableVideo"] as Boolean
            val baseUrl = map["baseUrl"] as String
            return DyteMeetingInfoV2(authToken = authToken,
                enableAudio =  enableAudio,
                enableVideo = enableVideo,
                baseUrl = baseUrl)
        }
    }
}
