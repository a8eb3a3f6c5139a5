package io.evbenor.core.controllers

import io.evbenor.media.hive.HiveTransport
import media.ProducerState

/**
 * Room Node controller responsible for controlling the room connection to various room node.
 */
internal interface IRoomNodeController {
    /**
     * Initialise
     */
    fun init() {}

    /**
     * Join the room.
     */
    suspend fun joinRoom()

    /**
     * Called when everything is ready to start the production of media.
     */
    suspend fun connectToMediaProduction()

    /**
     * Connects self send transport.
     */
    fun connectProducerTransport() {}

    /**
     * Try reconnecting the transport.
     */
    suspend fun reconnectTransport(transport: HiveTransport) {}

    /**
     * Activate/deactivate peer
     */
    suspend fun activatePeer(peerId: String, producers: List<ProducerState>, force: Boolean?) {}
    /**
     * Counterpart of activatePeer; like the other defaulted methods, it does nothing unless
     * overridden.
     */
    suspend fun deactivatePeer(peerId: String, producers: List<ProducerState>) {}
    /**
     * Default body does nothing; only implementations that override it close consumers.
     */
    suspend fun closeConsumers(peers: List<String>) {}

    /**
     * Consume the given peer
     */
    suspend fun consumePeer(producingPeerId: String, force: Boolean? = null ) {}

    /**
     * Has no default body and is not suspending, so every implementation must provide a blocking
     * leave.
     */
    fun leaveRoom()
}
