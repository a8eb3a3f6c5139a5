// Stand-in for the SFU client library's RTP parameter types and its logger hook: plain holders of
// what the caller builds.
package io.evbenor.media.utils

import io.evbenor.webrtc.CommonRtpEncodingParameters

/**
 * Plain value holders that check no codecs or extensions. RTCRtpMediaType.fromString throws
 * IllegalArgumentException for anything other than audio, video or application in any case, while
 * RtpHeaderDirection.fromString throws NoSuchElementException.
 */
interface IMediaClientLogger {
    fun traceError(message: String)

    fun traceLog(message: String)

    fun traceWarning(message: String)
}

enum class RTCRtpMediaType(private val text: String) {
    RTCRtpMediaTypeAudio("audio"),
    RTCRtpMediaTypeVideo("video"),
    RTCRtpMediaTypeData("application");

    companion object {
        fun fromString(value: String): RTCRtpMediaType =
            entries.firstOrNull { it.text == value.lowercase() } ?: throw IllegalArgumentException("media type $value")

        fun value(type: RTCRtpMediaType): String = type.text
    }
}

enum class RtpHeaderDirection {
    SendRecv, SendOnly, RecvOnly, Inactive;

    companion object {
        fun fromString(value: String): RtpHeaderDirection = entries.first { it.name.equals(value, true) }
    }
}

data class RtcpFeedback(val type: String?, val parameter: String?)

data class LocalRtpCodecParameters(
    val kind: RTCRtpMediaType,
    val mimeType: String,
    val clockRate: Int?,
    val preferredPayloadType: Int? = null,
    val payloadType: Int? = preferredPayloadType,
    val numChannels: Int? = null,
    val parameters: MutableMap<String, Any?> = mutableMapOf(),
    val rtcpFeedback: MutableList<RtcpFeedback> = mutableListOf(),
)

data class RtpHeaderExtension(
    val kind: RTCRtpMediaType,
    var uri: String?,
    val preferredId: Int?,
    val preferredEncrypt: Boolean?,
    val direction: RtpHeaderDirection,
)

data class RtpHeaderExtensionParameters(val uri: String?, val id: Int?, val encrypted: Boolean?)

data class LocalRtcpParameters(val cname: String?, val reducedSize: Boolean?, val mux: Boolean?)

class LocalRtpParameters(
    val codecs: List<LocalRtpCodecParameters>,
    headerExtensions: List<RtpHeaderExtensionParameters> = emptyList(),
    val encodings: List<CommonRtpEncodingParameters>? = null,
    val rtcp: LocalRtcpParameters? = null,
    val mid: String? = null,
) {
    val headerExtension: List<RtpHeaderExtensionParameters> = headerExtensions
}

data class RtpCapabilities(
    val codecs: List<LocalRtpCodecParameters>,
    val headerExtensions: List<RtpHeaderExtension> = emptyList(),
)
