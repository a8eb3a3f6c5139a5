// Stands in for the meeting backend's plugin state: which catalogue plugins are active in a room,
// who may start and close them, and the per-user plugin token the REST API hands out.
package io.evbenor.backend

import java.util.Base64
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A catalogue plugin active in a room, with the user id of the peer that activated it. */
class RoomPlugin(val id: String, val enabledBy: String, val staggered: Boolean)

internal fun MeetingBackend.inCatalogue(pluginId: String?) =
    plugins.any { it["id"]?.jsonPrimitive?.contentOrNull == pluginId }

/** Activates [pluginId] for [peer]'s room: null when the peer is no host or the plugin is unknown. */
internal fun MeetingBackend.activatePlugin(peer: Peer, pluginId: String?, staggered: Boolean): RoomPlugin? {
    if (!peer.participant.preset.host || pluginId == null || !inCatalogue(pluginId)) return null
    return peer.participant.room.plugins.computeIfAbsent(pluginId) { RoomPlugin(it, peer.participant.userId, staggered) }
}

/** Deactivates [pluginId] in [peer]'s room: null when the peer is no host or the plugin is not active. */
internal fun deactivatePlugin(peer: Peer, pluginId: String?): RoomPlugin? =
    if (!peer.participant.preset.host || pluginId == null) null else peer.participant.room.plugins.remove(pluginId)

/** The token a participant's plugin page authenticates with: signed for that plugin, user and room. */
internal fun MeetingBackend.pluginToken(p: Participant, pluginId: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(sign("plugin:$pluginId:${p.userId}:${p.room.name}"))
