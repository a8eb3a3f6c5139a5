// Stand-in for the WebRTC media engine's session types: session descriptions, transceiver
// directions, ICE servers and candidates, data channels and encoding parameters.
package io.evbenor.webrtc

enum class SessionDescriptionType { Offer, Pranswer, Answer, Rollback }

data class SessionDescription(val type: SessionDescriptionType, val sdp: String)

enum class RtpTransceiverDirection { SendRecv, SendOnly, RecvOnly, Inactive, Stopped }

data class IceServer(val urls: List<String>, val username: String = "", val credential: String = "")

data class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val candidate: String)

class CommonRtpEncodingParameters {
    var ssrc: Long? = null
}

/** A data channel; what is sent on it goes to [onSend]. */
class DataChannel(val label: String, private val onSend: (ByteArray) -> Unit = {}) {
    fun send(data: ByteArray) = onSend(data)
}
