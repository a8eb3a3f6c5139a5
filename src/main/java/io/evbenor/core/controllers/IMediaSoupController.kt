/*
 * Media link operations: transport connect and produce callbacks, the producer ids of the local
 * audio and video, consumers arriving from the socket with their app data and type, and producer
 * pause, resume and close.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel

internal interface IMediaSoupController {
    fun getVideoProduceId(): ProducerId?
    fun getAudioProduceId(): ProducerId?
    suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String)
    suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String)
    /**
     * Suspends and returns the id of the new producer.
     */
    suspend fun onProduce(
        transportId: SendTransport,
        kind: MediaKind,
        rtpParameters: RtpParams,
        appData: String?
    ): ProducerId
    suspend fun produceVideoIfNeeded()
    fun destroyCurrentVideo()
    /**
     * Reports its outcome as a Boolean.
     */
    suspend fun sendDestroyVideoMessage(): Boolean
    fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel)
    fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData
    fun getConsumerType(consumerId: String): String
    fun onProducerPause(producerId: ProducerId)
    fun onProducerResume(producerId: ProducerId)
    fun onProducerClose(producerId: ProducerId)
}
