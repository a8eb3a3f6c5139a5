/*
 * Reports a ping meeting state for each ping callback, synchronously and without logging or
 * submitting a socket event.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.Socket

internal class SocketOnPing(private val controller: SocketController) :
    Function2<Socket, Unit, Unit> {
    override fun invoke(socket: Socket, payload: Unit) {
        controller.controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingStateChanged("ping")
        )
    }

}
