/*
 * Serializable bundle of meeting metadata, a service name and string-keyed log entries with
 * nullable values.
 */
package io.evbenor.core.observability

import kotlinx.serialization.Serializable

@Serializable
data class PostDyteLogs(
    val meetingMetadata: MeetingMetaData,
    val logs: List<Map<String, String?>>,
    val serviceName: String
)
