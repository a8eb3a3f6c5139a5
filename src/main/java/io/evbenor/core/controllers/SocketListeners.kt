package io.evbenor.core.controllers

/*
 * The listeners SocketController registers on its Socket, one per event.
 */

internal fun connectListener(controller: SocketController) = SocketOnConnect(controller)

internal fun connectingListener(controller: SocketController) = SocketOnConnecting(controller)

internal fun disconnectListener(controller: SocketController) = SocketOnDisconnect(controller)

internal fun errorListener(controller: SocketController) = SocketOnError(controller)

/**
 * Builds SocketOnReconnecting; the reconnect attempt has its own listener below.
 */
internal fun reconnectListener(controller: SocketController) = SocketOnReconnecting(controller)

internal fun reconnectAttemptListener(controller: SocketController) = SocketOnReconnectAttempt(controller)

internal fun pingListener(controller: SocketController) = SocketOnPing(controller)

/**
 * Ping and pong each get their own listener, one per socket.io event.
 */
internal fun pongListener(controller: SocketController) = SocketOnPong(controller)

/** socket.io's plain "message" event. */
internal fun messageListener(controller: SocketController) = SocketOnEventMessage(controller)

/** The room node's data frames, parsed and dispatched. */
internal fun serverSimpleMessageListener(controller: SocketController) = SocketOnMessage(controller)
