/*
 * Handles a socket connecting callback synchronously on the caller's thread: it logs it, reports a
 * connecting meeting state, then submits the Connecting connection event to the event manager.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent

internal class SocketOnConnecting(private val controller: SocketController) :
    Function2<Socket, Unit, Unit> {
    override fun invoke(socket: Socket, payload: Unit) {
        DyteLogger.info("SocketController | Socket Connecting")
        controller.controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingStateChanged("connecting")
        )
        controller.socketEventManager.submitConnectionEvent(SocketEvent.Connecting)
    }

}
