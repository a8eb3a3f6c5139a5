/*
 * Holds chat permissions under the JSON keys "public" and "private", both optional.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Null defaults let JSON lacking either key still decode.
 */
@Serializable
data class UserPresetChatPermissionProps(
    @SerialName("public") val chatPublicProps: ChatPublicPermissions? = null,
    @SerialName("private") val chatPrivateProps: ChatPrivatePermissions? = null
)
