/*
 * Reports a message meeting state for each event-message callback; the payload is ignored and
 * nothing reaches the socket event manager.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.Socket

internal class SocketOnEventMessage(private val controller: SocketController) :
    Function2<Socket, Any, Unit> {
    override fun invoke(socket: Socket, payload: Any) {
        controller.controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingStateChanged("message")
        )
    }

}
