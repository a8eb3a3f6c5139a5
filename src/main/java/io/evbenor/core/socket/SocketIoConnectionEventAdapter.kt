/*
 * Turns socket.io events into SocketConnectionEvent values, reading each one in light of the event
 * before it. Each onSocketIoEvent call maps the event and then stores it as the previous one, so
 * events must arrive in order; null means nothing to report.
 */
package io.evbenor.core.socket

internal class SocketIoConnectionEventAdapter {
  /**
   * Starting at Disconnect makes an initial Disconnect count as a repeat, so that call returns
   * null.
   */
  private var previousSocketIoEvent: SocketEvent<*> = SocketEvent.Disconnect
  private var reconnectAttemptNumber = 0

  fun onSocketIoEvent(socketEvent: SocketEvent<*>): SocketConnectionEvent? {
    // Repeated socket.io events are ignored
    if (previousSocketIoEvent == socketEvent) {
      previousSocketIoEvent = socketEvent
      return null
    }

    val socketConnectionEvent: SocketConnectionEvent? = when (socketEvent) {
      SocketEvent.Connect -> if (previousSocketIoEvent == SocketEvent.ReconnectAttempt ||
        previousSocketIoEvent == SocketEvent.Reconnect
      ) {
        SocketConnectionEvent.Reconnected
      } else {
        SocketConnectionEvent.Connected
      }

      SocketEvent.Connecting -> when (previousSocketIoEvent) {
        SocketEvent.Error,
        -> null

        else -> SocketConnectionEvent.Connecting
      }

      SocketEvent.Disconnect -> when (previousSocketIoEvent) {
        SocketEvent.Error,
        -> null

        else -> SocketConnectionEvent.Disconnected(
          1000,
          "Normal Closure",
        )
      }

      SocketEvent.Error -> when (previousSocketIoEvent) {
        SocketEvent.Connect -> {
          reconnectAttemptNumber = 0
          SocketConnectionEvent.Reconnecting
        }

        // Counter trace: Error after Connect sets it to 0, ReconnectAttempt gives 1, Error then
        // reports failed attempt 1, and the next ReconnectAttempt gives 2.
        SocketEvent.ReconnectAttempt -> {
          SocketConnectionEvent.ReconnectionAttemptFailed(attemptNumber = reconnectAttemptNumber)
        }

        else -> SocketConnectionEvent.ConnectionFailed
      }

      // Emits nothing but is still stored, so a Connect that follows it reports Reconnected.
      SocketEvent.Reconnect -> null
      SocketEvent.ReconnectAttempt -> {

        reconnectAttemptNumber += 1
        SocketConnectionEvent.ReconnectionAttempt(reconnectAttemptNumber)
      }

      else -> {
        null
      }
    }
    previousSocketIoEvent = socketEvent
    return socketConnectionEvent
  }
}
