package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * GraphQL reply envelope: {"data": {"session": {...}}}.
 */
@Serializable
internal data class MeetingSessionDataResponseV1(val data: MeetingSessionDataWrapperV1)
