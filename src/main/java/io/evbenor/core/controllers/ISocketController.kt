package io.evbenor.core.controllers

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Stripped down version of the controller data to be responsible for the Socket connection and event listeners.
 * This would also be responsible for managing the socket configuration.
 */
internal interface ISocketController {

    /**
     * Connect to the internal socket
     */
    suspend fun connect()

    /**
     * Disconnect from the internal socket
     */
    fun disconnect()

    /**
     * Sends data which cannot be encoded using a specific payload model and needs a generic map.
     */
    suspend fun sendMessage(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): String

    /**
     * Sends data which cannot be encoded using a specific payload model and needs a generic map.
     */
    suspend fun sendMessage(payload: JsonElement?): String

    /**
     * Unlike sendMessage, this returns nothing, so callers cannot read a response.
     */
    suspend fun sendMessageAsync(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?)

    /**
     * Sends a raw JSON object and returns the response as a String.
     */
    suspend fun sendMessageSyncGeneric(payload: JsonObject): String

    /**
     * Add listeners for socket connection events. This is to keep track of socket connection on a broader level.
     */
    fun addConnectionListener(listener: SocketConnectionEventListener)

    /**
     * Takes the same listener instance given to addConnectionListener.
     */
    fun removeConnectionListener(listener: SocketConnectionEventListener)

    /**
     * Events to keep track of socket messages. This is any event that is emitted over the socket and consumed by the client.
     */
    fun addMessageEventListener(
        event: InboundMeetingEventType,
        listener: SocketMessageEventListener
    )

    /**
     * Removal is per event type; a listener added for several events must be removed from each.
     */
    fun removeMessageEventListener(
        event: InboundMeetingEventType,
        listener: SocketMessageEventListener
    )

    /**
     * Removes all listeners and shuts the socket connection if connected.
     */
    fun clear()

    /**
     * Takes a peer ID, so the socket URL depends on the current peer ID.
     */
    fun refreshUrl(peerId: String)
}
