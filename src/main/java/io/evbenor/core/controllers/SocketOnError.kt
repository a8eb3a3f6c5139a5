/*
 * Handles a socket error on the controller's serial scope: it logs the error, reports an error
 * meeting state, submits the Error connection event and releases any waiter.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent
import kotlin.coroutines.resume
import kotlinx.coroutines.launch

internal class SocketOnError(private val controller: SocketController) :
    Function2<Socket, Any, Unit> {
    override fun invoke(socket: Socket, error: Any) {
        controller.serialScope.launch {
            // A payload that is not an Exception becomes null, so the log uses the fallback text.
            val e = error as? Exception
            DyteLogger.info("SocketController | Socket Connection error -> ${e?.message ?: "Socket error"}")
            controller.controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingStateChanged("error")
            )

            controller.socketEventManager.submitConnectionEvent(SocketEvent.Error)

            // The waiter is resumed with Unit, as on connect, and nulling it prevents a second
            // resume.
            controller.continuation?.resume(Unit)
            controller.continuation = null
        }
    }
}
