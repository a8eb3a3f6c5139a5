/*
 * Serializable response model whose two fields have no defaults, so decoding fails if either is
 * missing.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserDataWrapper(
    val success: Boolean,
    val data: ParticipantDataWrapper,
)
