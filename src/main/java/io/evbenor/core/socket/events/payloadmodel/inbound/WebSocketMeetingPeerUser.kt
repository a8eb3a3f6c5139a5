/*
 * Holds one meeting peer's user record decoded from an inbound socket payload; every field is
 * nullable and defaults to null, so keys missing from the JSON stay null.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts either name or displayName for the name field, and the JSON key metadata fills
 * participantMetadata.
 */
@Serializable
data class WebSocketMeetingPeerUser(
    var id: String? = null,
    var userId: String? = null,
    @JsonNames("name", "displayName")
    var name: String? = null,
    var device: Device? = null,
    var picture: String? = null,
    var isHost: Boolean? = null,
    var webinarHiddenParticipant: Boolean? = null,
    var flags: MeetingPeerFlags? = null,
    var clientSpecificId: String? = null,
    var audioMuted: Boolean? = null,
    var hiddenParticipant: Boolean? = null,
    @SerialName("metadata")
    var participantMetadata: MeetingPeerMetadata? = null,
) : BasePayloadModel()
