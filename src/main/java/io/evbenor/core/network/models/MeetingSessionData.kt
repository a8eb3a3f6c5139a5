package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The room's session: title and room-node link, and whether it runs on Hive media. All optional;
 * callers require what they need.
 */
@Serializable
internal data class MeetingSessionData(
    val title: String? = null,
    val roomNodeLink: String? = null,
    val useHive: Boolean? = null
)
