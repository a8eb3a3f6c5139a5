/*
 * Serializable wrapper that nests a PresignedUrlData under its single data field.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlResponse(
    val data: PresignedUrlData
)
