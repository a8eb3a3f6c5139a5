/*
 * Carries a meeting peer's view type and preset name, read from the snake_case JSON keys.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingPeerMetadata(
    @SerialName("view_type")
    var viewType: String?,
    @SerialName("preset_name")
    var presetName: String?
)
