/*
 * Serializable model wrapping one required user field, so decoding fails without it.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserDataWrapperV1(
    val user: ParticipantData,
)
