package io.evbenor.core.listeners

/**
 * Meeting room lifecycle and connection callbacks. Every callback defaults to doing nothing, so
 * implementers override only the events they need.
 */
interface DyteMeetingRoomEventsListener {

    // init
    fun onMeetingInitStarted() = Unit
    fun onMeetingInitCompleted() = Unit
    /**
     * Failure callbacks carry the exception that stopped that step.
     */
    fun onMeetingInitFailed(exception: Exception) = Unit

    // join and leave
    fun onMeetingRoomJoinStarted() = Unit
    fun onMeetingRoomJoinCompleted() = Unit
    fun onMeetingRoomJoinFailed(exception: Exception) = Unit
    fun onMeetingRoomLeaveStarted() = Unit
    fun onMeetingRoomLeaveCompleted() = Unit
    /**
     * This is about the room; onDisconnectedFromMeetingRoom belongs to the socket group below.
     */
    fun onMeetingRoomDisconnected() = Unit

    // socket connection
    fun onConnectingToMeetingRoom() = Unit
    fun onConnectedToMeetingRoom() = Unit
    fun onDisconnectedFromMeetingRoom() = Unit
    fun onMeetingRoomConnectionFailed() = Unit
    fun onReconnectingToMeetingRoom() = Unit
    fun onReconnectedToMeetingRoom() = Unit
    fun onMeetingRoomReconnectionFailed() = Unit
}
