/*
 * Handles a socket disconnect callback synchronously: it logs it, reports a disconnect meeting
 * state, then submits the Disconnect connection event, leaving the controller's continuation
 * untouched.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent

internal class SocketOnDisconnect(private val controller: SocketController) :
    Function2<Socket, Unit, Unit> {
    override fun invoke(socket: Socket, payload: Unit) {
        DyteLogger.info("SocketController | Socket Disconnected")

        controller.controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingStateChanged("disconnect")
        )
        controller.socketEventManager.submitConnectionEvent(SocketEvent.Disconnect)
    }

}
