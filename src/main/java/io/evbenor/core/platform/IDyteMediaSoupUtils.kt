package io.evbenor.core.platform

import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel

/**
 * The room-node path: transports and consumers described by the room node's socket messages.
 * loadRouterRtpCapabilities must run before either transport is created.
 */
internal interface IDyteMediaSoupUtils : IDyteSFUUtils {
    /**
     * Both createWebRtcTransport calls depend on the capabilities loaded here, so this runs before
     * either of them.
     */
    suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel)
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    /** Also starts producing the local media on the new transport. */
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    suspend fun connectCameraTransport()
    suspend fun connectAudioTransport(id: String)

    /** onDone runs once the consumer exists; it does not run when the consumer is dropped. */
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)
    fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel)
    fun resumeConsumer(consumerId: String)
    /**
     * The handle* members apply what a room-node message reports for the consumer with this id.
     */
    fun handleResumeConsumer(id: String)
    fun handlePauseConsumer(id: String)

    /** The camera stream was killed, so the next unmute takes a fresh video track. */
    fun onCameraStreamKilled()

    /** Drops the consumer bookkeeping before the room is joined again. */
    fun handlePreReconnection()
}
