/*
 * Serializable model pairing a room name with a peer id.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PluginAuthorizationModel(
    val roomName: String,
    val peerId: String
)
