package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoding requires userId, displayName and type; each other field may
 * be absent and is then null.
 */
@Serializable
data class WebSocketChatMessage(
    val message : String? = null,
    val userId: String,
    val displayName: String,
    val type: Int,
    val link: String? = null,
    val time: Long? = null,
    val name: String? = null,
    val size: Long? = null
): BasePayloadModel()
