/*
 * Serializable envelope pairing a success flag with meeting session data under "data".
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class MeetingSessionDataWrapper(val success: Boolean, val data: MeetingSessionData)
