/*
 * Serializable payload carrying a list of chat messages; a missing messages field decodes as null.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketChatMessagesModel(
    val messages: List<WebSocketChatMessage>? = null,
) : BasePayloadModel()
