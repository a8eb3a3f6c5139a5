/*
 * Serializable envelope whose meeting session data sits under a "session" key.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class MeetingSessionDataWrapperV1(val session: MeetingSessionData)
