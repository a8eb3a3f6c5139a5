package io.evbenor.core.controllers

data class DyteLivestreamData(
    val liveStreamUrl: String?,
    val roomName: String,
    val state: LiveStreamState,
    val viewerCount: Int,
) {
    companion object {
        fun fromMap(map: Map<String, Any?>): DyteLivestreamData {
            // Each cast throws if its key is missing or holds another type; livestreamUrl may be
            // null, as toMap writes it before streaming starts.
            val lvsUrl = map["livestreamUrl"] as String?
            val roomName = map["roomName"] as String
            val viewerCount = map["viewerCount"] as Int
            val state = LiveStreamState.fromMap(map["state"] as String)

            return DyteLivestreamData(
                liveStreamUrl = lvsUrl,
                roomName = roomName,
                state = state,
                viewerCount = viewerCount,
            )
        }
    }

    fun toMap(): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map["livestreamUrl"] = liveStreamUrl
        map["roomName"] = roomName
        map["viewerCount"] = viewerCount
        // Only the "state" string is stored, so fromMap can read it back through
        // LiveStreamState.fromMap.
        map["state"] = state.toMap()["state"]
        return map
    }
}
