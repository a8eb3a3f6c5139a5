/*
 * Handles the socket starting to reconnect: it logs it, reports a reconnect meeting state and
 * submits the Reconnect event.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent

internal class SocketOnReconnecting(private val controller: SocketController) :
    Function2<Socket, Unit, Unit> {
    override fun invoke(socket: Socket, payload: Unit) {
        DyteLogger.info("SocketController | Socket Reconnecting")
        // Set before the event so that the next connect callback reports itself as a reconnect and
        // then clears this flag.
        controller.isSocketInReconnectState = true
        controller.controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingStateChanged("reconnect")
        )
        controller.socketEventManager.submitConnectionEvent(SocketEvent.Reconnect)
    }
}
