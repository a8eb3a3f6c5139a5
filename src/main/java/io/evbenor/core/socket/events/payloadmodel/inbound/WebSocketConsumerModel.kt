/*
 * Holds one inbound consumer payload for kotlinx.serialization; every field defaults to null, so
 * keys missing from a message decode as null.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The first six fields can be reassigned after decoding; appData and both paused flags cannot.
 */
@Serializable
data class WebSocketConsumerModel (
        var peerId : String? = null,
        var producerId : String? = null,
        var id : String? = null,
        var kind : String? = null,
        var rtpParameters : ConsumerRtpParameters? = null,
        var type : String? = null,
        val appData  : ConsumerAppData? = null,
        val remotelyPaused: Boolean? = null,
        val producerPaused : Boolean? = null
) : BasePayloadModel()
