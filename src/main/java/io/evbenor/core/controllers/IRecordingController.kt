/*
 * Recording state, start and stop, and recording peers joining or leaving.
 */
package io.evbenor.core.controllers

internal interface IRecordingController {
    val state: DyteRecordingState
    fun start()
    fun stop()
    fun onRecordingPeerJoined()
    fun onRecordingPeerLeft()
}
