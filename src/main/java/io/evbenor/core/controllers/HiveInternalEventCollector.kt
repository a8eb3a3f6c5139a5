/*
 * Handles internal hive events. Only "reconnect_transport" events are acted on: the controller
 * reconnects the transport they carry and the result is logged. Other event names are ignored.
 */
package io.evbenor.core.controllers

import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveTransport
import kotlinx.coroutines.flow.FlowCollector

internal class HiveInternalEventCollector(
    private val controller: HiveController,
) : FlowCollector<HiveEmitData> {
    override suspend fun emit(value: HiveEmitData) {
        when (value.eventName) {
            "reconnect_transport" -> {
                val transport = value.data as HiveTransport
                // Any failure is logged at info level and swallowed, so a failed reconnect does
                // not end collection of later events.
                try {
                    controller.reconnectTransport(transport)
                    controller.logger.info("HiveController: Transport reconnected ${transport.id}")
                } catch (e: Throwable) {
                    controller.logger.info("HiveController: Error on reconnecting transports: $e")
                }
            }
        }
    }
}
