// Stand-in for the call-analytics client: it accepts and keeps what it is handed and sends nothing.
package io.evbenor.callstats

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload

class CallStats {
    var auth: AuthPayload? = null
        private set
    /** The ping interval while pinging, else null. */
    var pingIntervalMs: Long? = null
        private set
    val transports = mutableListOf<TransportFacade>()
    val producers = mutableListOf<ProducerFacade>()
    val consumers = mutableListOf<ConsumerFacade>()
    /** Producers and consumers whose transport closed. */
    val closedOnTransport = mutableListOf<Any>()
    val mediaEvents = mutableListOf<String>()

    fun authenticate(payload: AuthPayload) {
        auth = payload
    }

    fun startPingStats(intervalMs: Long) {
        pingIntervalMs = intervalMs
    }

    fun stopPingStats() {
        pingIntervalMs = null
    }

    fun registerProducingTransport(transport: TransportFacade) {
        transports.add(transport)
    }

    fun registerConsumingTransport(transport: TransportFacade) {
        transports.add(transport)
    }

    fun registerProducer(producer: ProducerFacade) {
        producers.add(producer)
    }

    fun registerConsumer(consumer: ConsumerFacade) {
        consumers.add(consumer)
    }

    fun registerProducerListenerOnTransportClose(producer: ProducerFacade) {
        closedOnTransport.add(producer)
    }

    fun registerConsumerListenerOnTransportClose(consumer: ConsumerFacade) {
        closedOnTransport.add(consumer)
    }

    fun sendAudioToggleEvent(enabled: Boolean) {
        mediaEvents.add(if (enabled) "audio_on" else "audio_off")
    }

    fun sendVideoToggleEvent(enabled: Boolean) {
        mediaEvents.add(if (enabled) "video_on" else "video_off")
    }

    fun sendDisconnectEvent() {
        mediaEvents.add("disconnect")
    }
}
