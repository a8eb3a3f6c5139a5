/*
 * Handles a socket connect callback on the controller's serial scope. It reports the meeting state
 * change and clears the reconnect flag. After 400 ms it submits the Connect event and resumes any
 * coroutine parked in the controller's continuation.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SocketOnConnect(private val controller: SocketController) :
    Function2<Socket, Unit, Unit> {
    override fun invoke(socket: Socket, payload: Unit) {
        controller.serialScope.launch {
            // The flag is read here, before it is cleared below, so the event tells whether this
            // connect ended a reconnect.
            controller.controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingStateChanged(
                    "connect",
                    controller.isSocketInReconnectState
                )
            )
            if (controller.isSocketInReconnectState) {
                DyteLogger.info("SocketController | Socket Reconnected")
                controller.isSocketInReconnectState = false
            } else {
                DyteLogger.info("SocketController | Socket Connected")
            }
            delay(400)
            controller.socketEventManager.submitConnectionEvent(SocketEvent.Connect)
            controller.continuation?.resume(Unit)
            controller.continuation = null
        }
    }

}
