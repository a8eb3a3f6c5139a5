package io.evbenor.core.socket.socketservice

/**
 * Thrown by SocketService.requestResponse when no reply carrying the request's message id arrives
 * in time.
 */
class ResponseTimeoutException(message: String) : Exception(message)
