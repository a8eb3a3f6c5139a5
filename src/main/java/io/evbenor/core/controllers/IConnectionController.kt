/*
 * Receives socket and media transport state changes, each given as a string.
 */
package io.evbenor.core.controllers

internal interface IConnectionController {
    fun onSocketStateChanged(socketState: String)
    fun onSendTransportStateChanged(state: String)
    fun onReceiveTransportStateChanged(state: String)
}
