/*
 * Sends each media-session command for the SFU over the shared socket service, encoding the
 * request message with its ADAPTER into bytes first. Commands that need an answer go through
 * requestResponse, and the reply bytes are decoded into the matching response type. Toggle,
 * renegotiate and consumer-close commands go through send and return nothing. Every method catches
 * any Exception and logs it with the operation's name. The request-response methods then return
 * null, so callers get the same null for a socket failure, a missing reply or an undecodable
 * reply.
 */
package io.evbenor.core.hive

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.RenegotiateRequest
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerClosingResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest

/**
 * Implements HiveSFUSocketHandler by passing every call to the injected socketService; it keeps no
 * other state, so this class imposes no call order.
 */
internal class DefaultHiveSFUSocketHandler(
    private val socketService: SocketService,
) : HiveSFUSocketHandler {


    /**
     * Fire-and-forget: send yields no reply, so a failure here is only logged and the caller gets
     * no signal of it.
     */
    override suspend fun renegotiateSessionDescription(renegotiateRequest: RenegotiateRequest) {
        try {
            socketService.send(
                event = SocketServiceUtils.MediaEvent.RENEGOTIATE_SESSION_DESCRIPTION.id,
                payload = RenegotiateRequest.ADAPTER.encode(renegotiateRequest)
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on renegotitate session description: ${e.message}")
        }
    }

    /**
     * requestResponse suspends until reply bytes arrive for the CREATE_WEBRTC_TRANSPORT event, and
     * those bytes are decoded as CreateTransportResponse.
     */
    override suspend fun createTransport(createTransportRequest: CreateTransportRequest): CreateTransportResponse? {
        try {
            val bytes = socketService.requestResponse(
                event = SocketServiceUtils.MediaEvent.CREATE_WEBRTC_TRANSPORT.id,
                payload = CreateTransportRequest.ADAPTER.encode(createTransportRequest)
            )
            // A null reply makes the !! throw, and the catch below turns that into a logged error
            // and a null result; bytes that do not parse fail the same way inside decode.
            return CreateTransportResponse.ADAPTER.decode(bytes!!)
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on create transport: ${e.message}")
            return null
        }
    }

    /**
     * Same encode, requestResponse and decode path as createTransport, keyed by the PRODUCE event,
     * returning null on any exception.
     */
    override suspend fun produce(producerCreateRequest: ProducerCreateRequest): ProducerCreateResponse? {
        try {
            val bytes = socketService.requestResponse(
                event = SocketServiceUtils.MediaEvent.PRODUCE.id,
                payload = ProducerCreateRequest.ADAPTER.encode(producerCreateRequest)
            )

            return ProducerCreateResponse.ADAPTER.decode(bytes!!)
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on produce: ${e.message}")
            return null
        }
    }

    /**
     * Closing a producer waits for a ProducerClosingResponse, unlike closeConsumer below, which
     * only sends.
     */
    override suspend fun closeProducer(producerCloseRequest: ProducerCloseRequest): ProducerClosingResponse? {
        try {
            val bytes = socketService.requestResponse(
                event = SocketServiceUtils.MediaEvent.CLOSE_PRODUCER.id,
                payload = ProducerCloseRequest.ADAPTER.encode(producerCloseRequest)
            )
            return ProducerClosingResponse.ADAPTER.decode(bytes!!)
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on close producer: ${e.message}")
            return null
        }
    }

    /**
     * Uses send, so the toggle is not acknowledged and the method returns as soon as send
     * completes.
     */
    override suspend fun toggleProducer(producerToggleRequest: ProducerToggleRequest) {
        try {
            socketService.send(
                event = SocketServiceUtils.MediaEvent.TOGGLE_PRODUCER.id,
                payload = ProducerToggleRequest.ADAPTER.encode(producerToggleRequest)
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on toggle producer: ${e.message}")
        }
    }

    /**
     * Here the null return sits after the try-catch; only the catch path reaches it, because a
     * successful decode returns from inside the try.
     */
    override suspend fun leaveRoom(peerLeaveRequest: PeerLeaveRequest): PeerLeaveResponse? {
        try {
            val bytes = socketService.requestResponse(
                event = SocketServiceUtils.MediaEvent.LEAVE_ROOM.id,
                payload = PeerLeaveRequest.ADAPTER.encode(peerLeaveRequest)
            )
            return PeerLeaveResponse.ADAPTER.decode(bytes!!)
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on leave room: ${e.message}")
        }
        return null
    }

    /**
     * Consuming needs the server's ConsumePeerResponse back, so it uses requestResponse; the null
     * fallback is reached only through the catch, as in leaveRoom.
     */
    override suspend fun consume(consumePeerRequest: ConsumePeerRequest): ConsumePeerResponse? {
        try {
            val bytes = socketService.requestResponse(
                event = SocketServiceUtils.MediaEvent.CONSUME.id,
                payload = ConsumePeerRequest.ADAPTER.encode(consumePeerRequest)
            )
            return ConsumePeerResponse.ADAPTER.decode(bytes!!)
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on consume: ${e.message}")
        }
        return null
    }

    override suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest) {
        try {
            socketService.send(
                event = SocketServiceUtils.MediaEvent.TOGGLE_CONSUMER.id,
                payload = ConsumerToggleRequest.ADAPTER.encode(consumerToggleRequest)
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on toggle consumer: ${e.message}")
        }
    }

    /**
     * Closing a consumer awaits no reply, so the caller cannot tell whether the close took effect
     * beyond the absence of a logged error.
     */
    override suspend fun closeConsumer(consumerCloseRequest: ConsumerCloseRequest) {
        try {
            socketService.send(
                event = SocketServiceUtils.MediaEvent.CLOSE_CONSUMER.id,
                payload = ConsumerCloseRequest.ADAPTER.encode(consumerCloseRequest)
            )
        } catch (e: Exception) {
            DyteLogger.error("HiveSocketHandler: Error on close consumer: ${e.message}")
        }
    }

}
