/*
 * Public-chat permission flags, with no receive flag; missing JSON keys decode to null rather than
 * false.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPublicPermissions(
    @SerialName("can_send")
    val canSend: Boolean? = null,

    val text: Boolean? = null,

    val files: Boolean? = null
)
