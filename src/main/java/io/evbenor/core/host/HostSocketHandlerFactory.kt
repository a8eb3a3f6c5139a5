package io.evbenor.core.host

import io.evbenor.core.controllers.ISocketController
import io.evbenor.core.socket.socketservice.SocketService

/**
 * Creates the appropriate [HostSocketHandler]:
 * [HostSocketServiceHandler] when Hive is in use, otherwise [HostSocketControllerHandler].
 */
internal class HostSocketHandlerFactory {
    /**
     * Picks the handler per call from useHive; both dependencies are required even though only one
     * is used by the returned handler.
     */
    fun create(
        useHive: Boolean,
        socketService: SocketService,
        socketController: ISocketController
    ): HostSocketHandler {
        return if (useHive) {
            HostSocketServiceHandler(socketService)
        } else {
            HostSocketControllerHandler(socketController)
        }
    }
}
