package io.evbenor.core.observability

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names are flat dotted keys, so the JSON is a single-level object whose keys literally
 * contain dots rather than nested objects. No field has a default, so decoding fails
 * when any key is absent.
 */
@Serializable
data class MeetingMetaData(
    @SerialName("meetingMetadata.peerId") val peerId: String,
    @SerialName("meetingMetadata.roomName") val roomName: String,
    @SerialName("meetingMetadata.organizationId") val organizationId: String,
    @SerialName("meetingMetadata.sdkVersion") val sdkVersion: String,
    @SerialName("meetingMetadata.deviceInfo.isMobile") val isMobile: Boolean,
    @SerialName("meetingMetadata.deviceInfo.deviceInfo") val deviceInfo: String,
    @SerialName("meetingMetadata.deviceInfo.deviceModel") val deviceModel: String,
    @SerialName("meetingMetadata.deviceInfo.deviceType") val deviceType: String,
    @SerialName("meetingMetadata.deviceInfo.sdkType") val sdkType: String,
    @SerialName("meetingMetadata.deviceInfo.batteryLevel") val batteryLevel: String,
    @SerialName("meetingMetadata.deviceInfo.osVersion") val osVersion: String
) {
    /**
     * The empty companion object gives callers a receiver for extension functions declared
     * elsewhere.
     */
    companion object {}
}
