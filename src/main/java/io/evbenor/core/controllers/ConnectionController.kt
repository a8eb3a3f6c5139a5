/*
 * Handles socket and transport state callbacks by logging each new state. A socket state change is
 * only logged and goes no further. Send and receive transport changes are logged with their
 * direction, then both pass to the same handleTransportStateUpdated, so after logging they are
 * treated alike.
 */
package io.evbenor.core.controllers

import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.launch

internal class ConnectionController(
    controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), IConnectionController {
    override fun onSocketStateChanged(socketState: String) {
        DyteLogger.info("socket state changed $socketState")
    }

    override fun onSendTransportStateChanged(state: String) {
        DyteLogger.info("send transport state updated $state")
        handleTransportStateUpdated(state)
    }

    /**
     * Apart from its log text, this does the same as onSendTransportStateChanged.
     */
    override fun onReceiveTransportStateChanged(state: String) {
        DyteLogger.info("receive transport state updated $state")
        handleTransportStateUpdated(state)
    }

    private fun handleTransportStateUpdated(newState: String) {
    }

    private fun closeConnections() {
        serialScope.launch {
            DyteLogger.warn("close connections")
            controllerContainer.socketController.disconnect()
            controllerContainer.socketService.disconnect()
            controllerContainer.sfuUtils.leaveCall()
            controllerContainer.eventController.dispose()
        }
    }
}
