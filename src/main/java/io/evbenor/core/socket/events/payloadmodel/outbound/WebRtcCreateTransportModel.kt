package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A transport created on the server. Every field decodes as null when absent; the media layer
 * requires id, iceParameters and dtlsParameters.
 */
@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: IceParameters? = null,
    val iceCandidates: List<WebRtcIceCandidate>? = null,
    val dtlsParameters: DtlsParameters? = null,
) : BasePayloadModel()

/**
 * tcpType is present only for TCP candidates.
 */
@Serializable
data class WebRtcIceCandidate(
    val foundation: String? = null,
    val ip: String? = null,
    val port: Int? = null,
    val priority: Long? = null,
    val protocol: String? = null,
    val type: String? = null,
    val tcpType: String? = null,
)
