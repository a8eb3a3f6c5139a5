package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Tells the local peer it was let in; the payload's content is not read.
 */
@Serializable
class WebSocketWaitlistPeerAccepted : BasePayloadModel()
