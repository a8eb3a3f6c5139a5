package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag is optional; an absent flag decodes as null and readers treat it as false.
 */
@Serializable
data class MeetingPeerFlags(
    @SerialName("recorder")
    val recorder: Boolean? = null,
    val hiddenParticipant: Boolean? = null,
    val webinarHiddenParticipant: Boolean? = null,
    val isHandRaisingAllowed: Boolean? = null,
)
