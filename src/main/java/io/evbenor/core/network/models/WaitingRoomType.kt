/*
 * Serializable waiting room modes whose explicit wire names equal the constant names, so renaming
 * a constant keeps its JSON form.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding a name not listed here fails by default in kotlinx.serialization.
 */
@Serializable
enum class WaitingRoomType {
    @SerialName("SKIP")
    SKIP,
    @SerialName("ON_ACCEPT")
    ON_ACCEPT,
    @SerialName("SKIP_ON_ACCEPT")
    SKIP_ON_ACCEPT,
    @SerialName("ON_PRIVILEGED_USER_ENTRY")
    ON_PRIVILEGED_USER_ENTRY,
}
