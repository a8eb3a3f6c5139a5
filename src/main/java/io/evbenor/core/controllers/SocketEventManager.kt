package io.evbenor.core.controllers

import io.evbenor.core.socket.SocketEvent
import io.evbenor.core.socket.SocketIoConnectionEventAdapter
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fans room socket events out to listeners. Raw socket.io events go through one stateful adapter,
 * so they are submitted one at a time; listener lists may change while events are delivered.
 */
internal class SocketEventManager {
    private val connectionEventAdapter = SocketIoConnectionEventAdapter()
    private val connectionEventListeners = CopyOnWriteArrayList<SocketConnectionEventListener>()
    private val messageEventListeners =
        ConcurrentHashMap<InboundMeetingEventType, CopyOnWriteArrayList<SocketMessageEventListener>>()

    fun addConnectionEventListener(listener: SocketConnectionEventListener) {
        // addIfAbsent keeps a listener registered twice from hearing each event twice.
        connectionEventListeners.addIfAbsent(listener)
    }

    fun removeConnectionEventListener(listener: SocketConnectionEventListener) {
        connectionEventListeners.remove(listener)
    }

    fun addMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener) {
        // getOrPut on a ConcurrentMap keeps only one list per event type, even when two adds race.
        messageEventListeners.getOrPut(event) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun removeMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener) {
        // The list stays in the map when it empties; the next add for that type reuses it.
        messageEventListeners[event]?.remove(listener)
    }

    fun clear() {
        connectionEventListeners.clear()
        // Deliveries already running iterate copy-on-write snapshots, so they still reach the
        // listeners cleared here.
        messageEventListeners.clear()
    }

    /**
     * Events the adapter maps to nothing (repeats, pings) reach no listener.
     */
    @Synchronized
    fun submitConnectionEvent(event: SocketEvent<*>) {
        val connectionEvent = connectionEventAdapter.onSocketIoEvent(event) ?: return
        connectionEventListeners.forEach { it.onConnectionEvent(connectionEvent) }
    }

    suspend fun submitMessageEvent(event: InboundMeetingEvent) {
        // Not synchronized, so message deliveries may overlap; listeners are awaited in turn, so a
        // slow one delays the rest for this event.
        messageEventListeners[event.eventType]?.forEach { it.onMessageEvent(event) }
    }
}
