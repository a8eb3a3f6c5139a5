/*
 * Wraps a Sockrates WebSocket client so callers can connect, send events, make request-response
 * calls and listen for messages by event number. Construction builds the socket URL from the base
 * URL, room, peer and token, and creates a client that is not yet connected. connect attaches a
 * listener that routes each incoming message to the subscribers of its event and turns client
 * state changes into SocketServiceConnectionState updates. Suspending calls run on workContext,
 * while subscribing and listener registration run on the caller's thread and share two in-memory
 * collections. refreshUrl swaps in a new client for a new peerId, and that client needs connect
 * again.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.observability.DyteLogger
import io.evbenor.sockrates.client.RequestResponseFailureReason
import io.evbenor.sockrates.client.Sockrates
import io.evbenor.sockrates.client.SockratesConfiguration
import io.evbenor.sockrates.client.SockratesResult
import io.evbenor.sockrates.client.SockratesWSListener
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import message.v1.SocketMessage

internal class DefaultSocketService(
    private val baseUrl: String,
    private var peerId: String,
    private val roomName: String,
    private val authToken: String,
    private val useHive: Boolean,
    private val workContext: CoroutineDispatcher = Dispatchers.Default,
) : SocketService {
    /**
     * Maps each event number to its set of subscribers; entries are created on first subscribe and
     * are never removed, only emptied.
     */
    private val activeEventListeners: MutableMap<Int, MutableSet<SocketServiceEventListener>> = mutableMapOf()
    private val connectionStateListeners: MutableSet<SocketServiceConnectionStateListener> = mutableSetOf()
    /**
     * Held as a var because refreshUrl rebuilds it whenever peerId changes.
     */
    private var url: String = createSocketServiceUrl(baseUrl, peerId, roomName, authToken, useHive)
    private var wsClient = Sockrates(url, SockratesConfiguration())

    override suspend fun connect() {
        withContext(workContext) {
            val listener = object : SockratesWSListener {
                override fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {
                    super.onConnectionStateChanged(client, newState)
                    try {
                        // States that the mapping rejects with IllegalArgumentException are
                        // dropped, so listeners only see states that have a
                        // SocketServiceConnectionState counterpart.
                        val socketServiceConnectionState = SocketServiceConnectionState.createFromSockratesConnectionState(newState)
                        notifyConnectionStateListeners(socketServiceConnectionState)
                    } catch (e: IllegalArgumentException) {
                        // do nothing
                    }
                }

                override fun onMessage(client: Sockrates, message: SocketMessage) {
                    super.onMessage(client, message)
                    notifyEventSubscribers(message)
                }
            }
            // A failure is only logged and connect still returns normally, so the outcome is
            // visible only through the log and any state changes reported to listeners.
            val result = wsClient.connect(listener)
            when (result) {
                is SockratesResult.Failure -> DyteLogger.error("SocketService::connect::failed ${result.reason}")
                is SockratesResult.Success -> DyteLogger.info("SocketService::connect::success")
            }
        }
    }

    override suspend fun disconnect() {
        withContext(workContext) {
            wsClient.disconnect()
        }
    }

    /**
     * Drops every subscription and connection state listener and clears the client without calling
     * disconnect; subscriptions must be registered again before any further events reach callers.
     */
    override fun clear() {
        activeEventListeners.clear()
        connectionStateListeners.clear()

        wsClient.clear()
    }

    override suspend fun send(
        event: Int,
        payload: ByteArray?,
        messageId: String?,
    ) {
        withContext(workContext) {
            // When no id is given, one is generated from the current peerId, so peerId "p1" gives
            // something like "p1-k3z09". Send failures are logged and swallowed, never thrown.
            val result = wsClient.send(event, messageId ?: generateMessageId(peerId), payload)
            when (result) {
                is SockratesResult.Failure -> DyteLogger.error("SocketService::send event $event::failed ${result.reason}")
                is SockratesResult.Success -> DyteLogger.info("SocketService::send event $event::success")
            }
        }
    }

    override suspend fun requestResponse(
        event: Int,
        payload: ByteArray?,
        messageId: String?,
    ): ByteArray? = withContext(workContext) {
        val result = wsClient.requestResponse(event, messageId ?: generateMessageId(peerId), payload)
        when (result) {
            is SockratesResult.Success -> {
                DyteLogger.info("SocketService::requestResponse event $event::success")
                // A successful response with no payload also returns null, so null does not by
                // itself mean failure.
                result.value.payload?.toByteArray()
            }
            is SockratesResult.Failure -> {
                val reason = result.reason
                DyteLogger.error("SocketService::requestResponse event $event::failure $reason")
                // Only a timeout is raised to the caller; a disconnected socket or any other
                // failure comes back as null after logging.
                when (reason) {
                    is RequestResponseFailureReason.ResponseTimeout ->
                        throw ResponseTimeoutException("SocketService response timeout after ${reason.timeoutInMillis}ms")
                    is RequestResponseFailureReason.SocketNotConnected -> null
                    is RequestResponseFailureReason.Other -> null
                }
            }
        }
    }

    override fun subscribe(
        event: Int,
        listener: SocketServiceEventListener,
    ) {
        // Each per-event set ignores a second add of the same listener, so subscribing twice still
        // gives one callback per message.
        val eventListeners = activeEventListeners[event]
        if (eventListeners == null) {
            val newEventListenersSet = mutableSetOf<SocketServiceEventListener>()
            newEventListenersSet.add(listener)
            activeEventListeners[event] = newEventListenersSet
        } else {
            eventListeners.add(listener)
        }
    }

    override fun unsubscribe(
        event: Int,
        listener: SocketServiceEventListener,
    ) {
        val eventListeners = activeEventListeners[event]
        // An emptied set stays in the map, and notifyEventSubscribers treats it like a missing
        // entry. Unsubscribing from an unknown event does nothing.
        eventListeners?.remove(listener)
    }

    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.add(listener)
    }

    override fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.remove(listener)
    }

    override fun refreshUrl(peerId: String) {
        this.peerId = peerId
        this.url = createSocketServiceUrl(this.baseUrl, peerId, this.roomName, this.authToken, this.useHive)
        // The URL and client are rebuilt so that the new peerId is used in the query string and in
        // message ids generated after this point. The old client is let go of and closed first.
        this.wsClient.clear()
        this.wsClient.disconnect()
        // The new client is not connected here; connect must be called again, which also attaches
        // a fresh listener to it.
        this.wsClient = Sockrates(this.url, SockratesConfiguration())
    }

    internal fun notifyEventSubscribers(socketMessage: SocketMessage) {
        // Returns early, before the lookup, when nobody has subscribed to any event.
        if (activeEventListeners.isEmpty()) return
        val eventListeners = activeEventListeners[socketMessage.event]
        if (eventListeners.isNullOrEmpty()) return

        for (listener in eventListeners) {
            // The payload is converted to a ByteArray separately for each listener, and a message
            // without a payload reaches listeners as null.
            listener.onEvent(socketMessage.event, socketMessage.id, socketMessage.payload?.toByteArray())
        }
    }

    internal fun notifyConnectionStateListeners(connectionState: SocketServiceConnectionState) {
        connectionStateListeners.forEach { listener ->
            listener.onConnectionStateChanged(connectionState)
        }
    }

    companion object {
        /**
         * Values are inserted as given; useHive becomes the literal true or false in the
         * useMediaV2 parameter.
         */
        private fun createSocketServiceUrl(
            baseUrl: String,
            peerId: String,
            roomName: String,
            authToken: String,
            useHive: Boolean,
        ) = "$baseUrl/ws?roomID=$roomName&peerID=$peerId&authToken=$authToken&useMediaV2=$useHive"

        /**
         * Holds 36 symbols, the digits followed by the lowercase letters; generateRandomString
         * picks from them by index.
         */
        private val characterSet =
            charArrayOf(
                '0',
                '1',
                '2',
                '3',
                '4',
                '5',
                '6',
                '7',
                '8',
                '9',
                'a',
                'b',
                'c',
                'd',
                'e',
                'f',
                'g',
                'h',
                'i',
                'j',
                'k',
                'l',
                'm',
                'n',
                'o',
                'p',
                'q',
                'r',
                's',
                't',
                'u',
                'v',
                'w',
                'x',
                'y',
                'z',
            )

        // Message id format: <peerId>-<5 random chars>
        private fun generateMessageId(peerId: String): String {
            val idLength = 5
            val randomSuffix = generateRandomString(idLength)
            return "$peerId-$randomSuffix"
        }

        /**
         * Each of the idLength characters is drawn independently with Random.nextInt(36), which
         * gives 36^5 = 60,466,176 possible suffixes at the default length of 5.
         */
        private fun generateRandomString(idLength: Int = 5): String {
            val idBuilder = java.lang.StringBuilder()

            var randomIndex: Int
            for (i in 0 until idLength) {
                randomIndex = Random.nextInt(characterSet.size)
                idBuilder.append(characterSet[randomIndex])
            }

            return idBuilder.toString()
        }
    }
}
