package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * An RTP header extension. Router capabilities fill kind, preferredId, preferredEncrypt and
 * direction; RTP parameters fill id and encrypt. uri is shared by both.
 */
@Serializable
data class HeaderExtension(
    var kind: String? = null,
    var uri: String? = null,
    var preferredId: Int? = null,
    var preferredEncrypt: Boolean? = null,
    var direction: String? = null,
    var id: Int? = null,
    var encrypt: Boolean? = null,
)
