/*
 * Serializable inbound payload holding an optional id and enabledBy, each left null when its JSON
 * key is missing.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPluginEnabled(
    var id: String? = null,
    var enabledBy: String? = null
) : BasePayloadModel()
