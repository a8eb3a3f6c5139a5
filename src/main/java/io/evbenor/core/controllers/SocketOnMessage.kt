/*
 * Handles a raw socket message: unless the controller is kicked, it parses the string on the
 * socket serial scope and logs the event type. It then submits the parsed message to the event
 * manager and passes it with onDone to the controller's handleEvent.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.Socket
import kotlinx.coroutines.launch

internal class SocketOnMessage(private val controller: SocketController) :
    Function3<Socket, String, () -> Unit, Unit> {
    override fun invoke(socket: Socket, response: String, onDone: () -> Unit) {
        // Once kicked, incoming messages are dropped before parsing and onDone is not called here.
        if (controller.isKicked) return
        controller.socketSerialScope.launch {
            try {
                val parsedResponse =
                    controller.controllerContainer.socketMessageResponseParser.parseResponse(
                        response
                    )
                DyteLogger.info(parsedResponse.eventType.name)
                controller.socketEventManager.submitMessageEvent(parsedResponse)
                controller.handleEvent(parsedResponse.eventType, parsedResponse.payload, onDone)
            } catch (e: Exception) {
                // Messages that fail to parse or handle are dropped
                DyteLogger.error("SocketOnMessage::handle_failed", e)
            }
        }
    }

}
