/*
 * Runs one meeting round trip: onCreate reads the token and base URL extras, builds a client,
 * registers room and participant listeners, then calls init and joinRoom. The join callback prints
 * and leaves, and the leave callback or either failure callback sets done.
 */
package io.evbenor.example

import android.app.Activity
import android.os.Bundle
import io.evbenor.core.DyteMeetingBuilder
import io.evbenor.core.IDyteClient
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingInfoV2

/**
 * An app's part: builds a client, listens to the room and its participants, inits with a token
 * and the backend's base URL (from the intent), joins, and leaves once it has seen the room.
 */
class ExampleActivity : Activity() {
    lateinit var client: IDyteClient
    /**
     * Polled by ExampleMain's loop; set only by finishWith and never reset.
     */
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required: a missing one throws NullPointerException here, before any
        // client is built.
        val token = intent.getStringExtra("token")!!
        val baseUrl = intent.getStringExtra("baseUrl")!!
        client = DyteMeetingBuilder.build(this)
        client.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingInitCompleted() = println("init completed: ${client.meta.meetingTitle}")
            override fun onMeetingInitFailed(exception: Exception) = finishWith("init failed: $exception")
            override fun onMeetingRoomJoinCompleted() {
                println("joined as ${client.localUser.name}")
                println("participants: ${client.participants.joined.map { it.name }}")
                // Leaving from inside the join callback ends the run by itself, through
                // onMeetingRoomLeaveCompleted.
                client.leaveRoom()
            }
            override fun onMeetingRoomJoinFailed(exception: Exception) = finishWith("join failed: $exception")
            override fun onMeetingRoomLeaveCompleted() = finishWith("left the room")
        })
        client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) =
                println("participant joined: ${participant.name}")
        })
        // The listeners are added before init and joinRoom so that their events reach them.
        client.init(DyteMeetingInfoV2(token, baseUrl = baseUrl))
        client.joinRoom()
    }

    private fun finishWith(message: String) {
        println(message)
        done = true
    }
}
