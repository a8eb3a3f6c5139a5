/*
 * Holds private-chat permission flags decoded with kotlinx.serialization; each defaults to null,
 * so a missing JSON key decodes as null, not false.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPrivatePermissions(
    @SerialName("can_send")
    val canSend: Boolean? = null,

    @SerialName("can_receive")
    val canReceive: Boolean? = null,

    val text: Boolean? = null,

    val files: Boolean? = null
)
