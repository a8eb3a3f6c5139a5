/*
 * Handles the events a HiveProducer emits, acting as a FlowCollector. On "close" it builds a
 * ProducerCloseRequest from the event's offer SDP, sends it through the hive's socket handler, and
 * passes the server's answer to the callback carried in the event. It then removes the producer
 * from the hive's shared _producers map and calls onDisconnect. On "trackended" it calls
 * onDisconnect only for producers that are neither CAM nor MIC. Any other event name is ignored.
 */
package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.SessionDescription as WebRTCSessionDescription
import kotlinx.coroutines.flow.FlowCollector
import media.SessionDescription as MediaSessionDescription
import media.Target
import media.edge.ProducerCloseRequest

internal class ProducerEventCollector(
    private val producer: HiveProducer,
    private val hive: DyteHive,
    private val producerType: ProducerType,
    private val onDisconnect: () -> Unit,
) : FlowCollector<HiveEmitData> {
    override suspend fun emit(value: HiveEmitData) {
        when (value.eventName) {
            "close" -> {
                // When the event has no data, no close request is sent, but the map removal and
                // onDisconnect below still run.
                value.data?.let {
                    (it as Map<String, Any>).let { data ->
                        val offer = data["offerSdp"] as WebRTCSessionDescription
                        val callback = data["callback"] as suspend (answer: WebRTCSessionDescription) -> Any
                        val reason = data["reason"] as String

                        DyteLogger.info("DyteHive: Producer Id = ${producer.id} closed with reason: $reason")

                        // The type is sent as its lowercased string, so a type that prints as
                        // OFFER goes out as offer. The description is tagged as the publisher's.
                        val request = ProducerCloseRequest(
                            producerId = producer.id,
                            description = MediaSessionDescription(
                                sdp = offer.sdp,
                                type = offer.type.toString().lowercase(),
                                target = Target.PUBLISHER,
                            )
                        )
                        try {
                            val response = hive.socketHandler.closeProducer(request)
                            // A null response or description throws NullPointerException, which is
                            // caught below like any failure, so the producer is still removed.
                            val description = response!!.description!!
                            // If the server's type string does not map to a session description
                            // type, the throw is caught below, and the callback is skipped.
                            val answerSdp =
                                WebRTCSessionDescription(
                                    type = hive.stringToSessionDescriptionType(
                                        description.type
                                    )!!,
                                    sdp = description.sdp
                                )
                            // The callback gets the answer only when the whole exchange succeeds.
                            callback(answerSdp)
                        } catch (error: Throwable) {
                            DyteLogger.error("DyteHive: Producer close error: $error")
                        }
                    }
                }

                // Producers are keyed by the ProducerType string; the entry is dropped only while it
                // still holds this producer, not a newer one of the same type.
                hive._producers.remove(producerType.toString(), producer)
                // This runs after the removal on every close event, whether or not the exchange
                // succeeded.
                onDisconnect()
            }

            "trackended" -> {
                DyteLogger.info("DyteHive: Producer Trackended for $producerType")

                // A CAM or MIC track that ends is only logged and stays connected.
                if (producerType != ProducerType.CAM && producerType != ProducerType.MIC) {
                    onDisconnect()
                }
            }
        }
    }
}
