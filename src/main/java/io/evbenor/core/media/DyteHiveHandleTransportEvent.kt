/*
 * Reacts to events raised by one Hive WebRTC transport on behalf of DyteHive, choosing a branch by
 * event name. Most request-style branches cast event.data to the shape they expect, send a
 * matching request through socketHandler, and turn the server reply into a SessionDescription or
 * HiveConsumerStateObject. They emit the result on transport.externalObserver under the incoming
 * name prefixed with "return", such as connect becoming returnConnect. The consuming flag changes
 * how the produce, close, connect and datachannel events behave. Data channel messages carry
 * offers from the node, which are answered on the same channel, and consumer mute toggles.
 */
package io.evbenor.core.media

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.DCMessage
import io.evbenor.media.hive.HiveConnectionState
import io.evbenor.media.hive.HiveConsumerStateObject
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceCandidate
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import media.CreateTransportRequest
import media.ProducerKind
import media.SessionDescription as MediaSessionDescription
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ProducerCreateRequest

/**
 * Written as an extension so it can reach socketHandler, the producer and consumer maps and the
 * transport fields. consuming is true for the receiving transport, and any event name not matched
 * below is ignored.
 */
internal suspend fun DyteHive.handleTransportEvent(consuming: Boolean, transport: HiveTransport, event: HiveEmitData) {
    when (event.eventName) {
        "connectionstatechange" -> {
            // The cast assumes the payload is a HiveConnectionState and throws ClassCastException
            // for any other type.
            val state = event.data as HiveConnectionState
            when (state) {
                HiveConnectionState.Failed -> {
                    // Once the transport is closed, failure and disconnect reports are dropped;
                    // this return leaves the whole handler, and every other state falls through
                    // silently.
                    if (transport.closed) return
                    DyteLogger.warn("DyteHive: ${transport.direction} transport failed")
                }
                HiveConnectionState.Disconnected -> {
                    if (transport.closed) return
                    DyteLogger.warn("DyteHive: ${transport.direction} transport disconencted")
                }
                else -> {}
            }
        }

        "negotiate" -> {
            val offer = event.data as SessionDescription
            // The answer from negotiate is passed straight back to the transport without any
            // change.
            val answer = negotiate(transport, offer)

            transport.externalObserver.emit(HiveEmitData(eventName = "returnNegotiate", data = answer))
        }

        "consumePeer" -> {
            val producingPeerId = event.data as String
            // Only the peer id is set here, and the whole consumer_ids_map in the reply is
            // converted, one entry per key.
            val req = ConsumePeerRequest(producingPeerId)
            try {
                val data = socketHandler.consume(req)!!
                val consumerMap = data.consumer_ids_map!!.map.toMutableMap()

                // Each entry keeps its key. A VIDEO producer kind maps to Video and every other
                // kind maps to Audio, and a missing producer_track or producer_state throws
                // through !!.
                val mapped = consumerMap.map {
                    val state = it.value
                    val producerTrack = state.producer_track!!
                    val producerState = state.producer_state!!
                    it.key to HiveConsumerStateObject(
                        consumerId = state.consumer_id,
                        paused = producerState.pause,
                        trackId = producerTrack.track_id,
                        streamId = producerTrack.stream_id,
                        kind = if (producerState.kind == ProducerKind.VIDEO) MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio,
                        screenShare = producerState.screen_share
                    )
                }.toMap()

                transport.externalObserver.emit(HiveEmitData(eventName = "returnConsumePeer", data = mapped))
            } catch (e: Error) {
                DyteLogger.error("DyteHive: consumePeer error: $e")
            }
        }

        "produce" -> {
            // The receiving transport never creates producers, so the event is ignored there.
            if (consuming) return
            val dataMap = event.data as Map<String, Any?>
            val offer = dataMap["offer"] as SessionDescription
            val kind = dataMap["kind"] as MediaStreamTrackKind
            val paused = dataMap["paused"] as Boolean
            val appData = dataMap["appData"] as Map<String, Any?>?

            val sdp = SDPUtils.parse(offer.sdp)
            // Takes the last m-section of the matching type. For example, an offer with audio,
            // video and video sections and kind Video yields the third section, whose msid must be
            // present.
            val media = sdp.media.last { if (kind == MediaStreamTrackKind.Video) it.type == "video" else it.type == "audio" }
            val trackId = media.msid!!

            // screenShare falls back to false when appData is null or its value is not a Boolean.
            val req = ProducerCreateRequest(
                kind.toString().lowercase(),
                paused,
                appData?.get("screenShare") as? Boolean ?: false,
                MediaSessionDescription(
                    target = Target.PUBLISHER,
                    sdp = offer.sdp,
                    type = offer.type.toString().lowercase()
                ),
                trackId
            )

            try {
                // The reply must carry a description whose type stringToSessionDescriptionType
                // recognises; otherwise !! throws.
                val data = socketHandler.produce(req)!!
                val description = data.description!!
                val answer = SessionDescription(
                    sdp = description.sdp,
                    type = stringToSessionDescriptionType(description.type)!!
                )

                // The caller receives a map with the keys "answer" and "producerId".
                transport.externalObserver.emit(
                    HiveEmitData(
                        eventName = "returnProduce",
                        data = mapOf("answer" to answer, "producerId" to data.producer_id)
                    )
                )
            } catch (e: Error) {
                DyteLogger.error("DyteHive: Create Producer Error: $e")
            }
        }

        "close" -> {
            if (consuming) {
                // Every current consumer is registered with call stats before the receive
                // transport reference is cleared.
                _consumers.values.forEach { consumer -> callStatsClient.registerConsumerListenerOnTransportClose(ConsumerFacade(true, consumer = consumer)) }
                this._recvTransport = null
                // Returning here skips the info log, so only closures of the send transport are
                // logged.
                return
            }
            _producers.values.forEach { producer -> callStatsClient.registerProducerListenerOnTransportClose(ProducerFacade(true, producer = producer)) }
            this._sendTransport = null
            DyteLogger.info("DyteHive: ${transport.direction} with id = ${transport.id} closed")
        }

        "connect" -> {
            val offer = event.data as SessionDescription
            // Creates the server-side transport, with target SUBSCRIBER when receiving and
            // PUBLISHER when sending. The offer type is lowercased, for example Offer becomes
            // "offer".
            val req = CreateTransportRequest(
                consuming = consuming,
                description = MediaSessionDescription(
                    target = if (consuming) Target.SUBSCRIBER else Target.PUBLISHER,
                    sdp = offer.sdp,
                    type = offer.type.toString().lowercase(),
                )
            )

            try {
                val data = socketHandler.createTransport(req)!!
                // The server's transport id is stored on the transport before returnConnect is
                // emitted, so the id is already set when that event is handled.
                transport.serverId = data.transport_id
                val description = data.description!!
                val answer = SessionDescription(
                    sdp = description.sdp,
                    type = stringToSessionDescriptionType(description.type)!!
                )

                transport.externalObserver.emit(
                    HiveEmitData(
                        eventName = "returnConnect",
                        data = answer
                    )
                )
            } catch (e: Error) {
                DyteLogger.error("DyteHive: ${transport.direction} connection error")
            }
        }

        "consume" -> {
            val dataMap = event.data as Map<String, Any?>
            val producerId = dataMap["producerId"] as String
            val producingPeerId = dataMap["producingPeerId"] as String

            val req = ConsumePeerRequest(peer_id = producingPeerId, producer_id = producerId)
            try {
                val data = socketHandler.consume(req)!!
                // Only the entry under the requested producerId is read. If it is absent, consumer
                // is null and the later !! throws.
                val consumer = data.consumer_ids_map!!.map[producerId]
                val producer = consumer?.producer_state
                val producerTrack = consumer?.producer_track

                transport.externalObserver.emit(
                    HiveEmitData(
                        eventName = "returnConsume",
                        data = HiveConsumerStateObject(
                            consumerId = consumer!!.consumer_id,
                            paused = producer!!.pause,
                            trackId = producerTrack!!.track_id,
                            streamId = producerTrack.stream_id,
                            kind = if (producer.kind == ProducerKind.VIDEO) MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio,
                            screenShare = producer.screen_share,
                        )
                    )
                )
            } catch (e: Error) {
                DyteLogger.error("DyteHive: Error during consuming on server")
            }
        }

        "icecandidate" -> {
            val candidate = event.data as IceCandidate
        }

        "datachannel" -> {
            val dataMap = event.data as Map<String, Any>
            val datachannel = dataMap["channel"] as DataChannel
            val parsedMessage = dataMap["parsedMessage"] as DCMessage

            // Messages on the "negotiation" channel are handled only by the receiving transport.
            // Channels with any other label are processed on both transports.
            if (datachannel.label == "negotiation" && !consuming) return

            try {
                when (parsedMessage.type) {
                    "offer" -> {
                        // The node sends the SDP with escaped line breaks
                        val offer = SessionDescription(
                            type = SessionDescriptionType.Offer,
                            sdp = (parsedMessage.payload["sdp"] as JsonPrimitive?)!!.content.replace("\\r\\n", "\n")
                        )

                        // The reply carries type and sdp on success. On failure the type switches
                        // to "error" and the exception message is sent instead, so the node always
                        // gets a response.
                        val answerMap = mutableMapOf<String, JsonElement>()
                        var answerType = "answer"

                        try {
                            val answer = transport.setRemoteOffer(offer)
                            answerMap["type"] = JsonPrimitive(answer.type.toString().lowercase())
                            answerMap["sdp"] = JsonPrimitive(answer.sdp)
                        } catch (e: Throwable) {
                            DyteLogger.warn("DyteHive: datachannel:events error: $e")
                            answerType = "error"
                            answerMap["error"] = JsonPrimitive(e.message ?: e.toString())
                        }
                        val payload = DCMessage(type = answerType, payload = answerMap)

                        // The reply is serialized to JSON with the DCMessage serializer and sent
                        // as UTF-8 bytes.
                        val payloadString = Json.encodeToString(DCMessage.serializer(), payload)
                        val byteArray = payloadString.encodeToByteArray()

                        datachannel.send(byteArray)
                    }
                    "consumer_toggle" -> {
                        val pMute = parsedMessage.payload["mute"] as JsonPrimitive?
                        val muted = pMute?.content == "true"
                        val pTrackId = parsedMessage.payload["trackId"] as JsonPrimitive?
                        val trackId = pTrackId?.content

                        DyteLogger.info("DyteHive: consumer_toggle: Id = $trackId, muted = $muted")

                        // The consumer is looked up by the trackId taken from the payload; an
                        // unknown or missing id ends handling.
                        val consumer = this.consumers[trackId]
                        if (consumer == null) {
                            DyteLogger.info("DyteHive: consumer_toggle: Id = $trackId not found")
                            return
                        }

                        // Acts only when the states differ. For example, paused false with mute
                        // "true" calls handlePauseConsumer, while a repeated toggle to the same
                        // state does nothing.
                        if (consumer.paused != muted) {
                            DyteLogger.info("DyteHive: consumer_toggle: state is not same")

                            if (muted) handlePauseConsumer(consumer.id) else handleResumeConsumer(consumer.id)
                        }
                    }
                    else -> {
                        // Message types other than offer and consumer_toggle are only logged and
                        // then dropped.
                        DyteLogger.warn("DyteHive: Unknown datachannel event received from hive node: ${parsedMessage.type}")
                    }
                }
            } catch (e: Error) {
                DyteLogger.warn("DyteHive: Unable to handle the incoming datachannel message on ${datachannel.label}")
            }
        }
    }
}
