/*
 * Lists the plugin socket events; each one gets its id from generateSocketEventId using the shared
 * base 2 and its own slug.
 */
package io.evbenor.core.plugins.socketservice

import io.evbenor.core.socket.socketservice.SocketServiceUtils

internal enum class PluginsSocketEvent(
    slug: Int,
) {
    GET_PLUGINS(0),
    ADD_PLUGIN(1),
    ENABLE_PLUGIN_FOR_ROOM(2),
    DISABLE_PLUGIN_FOR_PEERS(3),
    ENABLE_PLUGIN_FOR_PEERS(4),
    DISABLE_PLUGIN_FOR_ROOM(5),
    REMOVE_PLUGIN(6),
    CUSTOM_PLUGIN_EVENT_TO_ROOM(7),
    CUSTOM_PLUGIN_EVENT_TO_PEERS(8),
    STORE_INSERT_KEYS(9),
    STORE_GET_KEYS(10),
    STORE_DELETE_KEYS(11),
    STORE_DELETE(12);

    /**
     * base has to be declared before id: properties are initialised in order, so if it came after,
     * id would be computed while base was still 0.
     */
    private val base = 2
    val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
