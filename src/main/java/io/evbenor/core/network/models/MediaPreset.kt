/*
 * Maps the JSON key can_produce to canProduce, kept as a plain String.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaPreset(
    @SerialName("can_produce")
    val canProduce: String
)
