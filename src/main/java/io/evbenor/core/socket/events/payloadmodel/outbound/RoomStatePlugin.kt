/*
 * Holds one plugin's state as a kotlinx-serializable value, with its ACL user lists and ACL type.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the three ACL properties use SerialName to give fixed keys; the others serialize under
 * their property names.
 */
@Serializable
data class RoomStatePlugin(
    val id: String,
    val staggered: Boolean,
    val enabledBy: String,
    val stores: List<String>,
    @SerialName("ACLAccessRemovedUsers")
    val aclAccessRemovedUsers: List<String>,
    @SerialName("ACLAccessGrantedUsers")
    val aclAccessGrantedUsers: List<String>,
    @SerialName("ACLType")
    val aclType: String
)
