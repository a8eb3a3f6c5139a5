/*
 * Declares the suspend contract for media session work: renegotiating the session description,
 * creating transports, creating, toggling and closing producers and consumers, and leaving the
 * room. Methods with a response type declare it nullable, so callers must handle null. The
 * renegotiate, toggle and consumer-close calls return nothing to check.
 */
package io.evbenor.core.hive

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

interface HiveSFUSocketHandler {

    suspend fun renegotiateSessionDescription(renegotiateRequest: RenegotiateRequest)

    suspend fun createTransport(createTransportRequest: CreateTransportRequest): CreateTransportResponse?

    suspend fun produce(producerCreateRequest: ProducerCreateRequest): ProducerCreateResponse?

    suspend fun closeProducer(producerCloseRequest: ProducerCloseRequest): ProducerClosingResponse?

    suspend fun toggleProducer(producerToggleRequest: ProducerToggleRequest)

    /**
     * Leaving the room sits with these media calls rather than in the node handler, and its
     * response may also be null.
     */
    suspend fun leaveRoom(peerLeaveRequest: PeerLeaveRequest): PeerLeaveResponse?

    suspend fun consume(consumePeerRequest: ConsumePeerRequest): ConsumePeerResponse?

    suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest)

    suspend fun closeConsumer(consumerCloseRequest: ConsumerCloseRequest)
}
