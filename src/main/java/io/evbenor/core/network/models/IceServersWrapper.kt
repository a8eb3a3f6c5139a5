package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * {"iceServers": [...]}; absent, the list decodes as null.
 */
@Serializable
data class IceServersWrapper(val iceServers: List<IceServerData>? = null)
