/*
 * Handles a reconnection-attempt callback synchronously: it logs the attempt number, reports a
 * reconnect_attempt meeting state and submits the ReconnectAttempt event. The attempt number goes
 * only into the log.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent

internal class SocketOnReconnectAttempt(private val controller: SocketController) :
    Function2<Socket, Int, Unit> {
    override fun invoke(socket: Socket, attempt: Int) {
        DyteLogger.info("SocketController | Socket Reconnection attempt -> $attempt")

        controller.controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingStateChanged("reconnect_attempt")
        )
        controller.socketEventManager.submitConnectionEvent(SocketEvent.ReconnectAttempt)
    }

}
