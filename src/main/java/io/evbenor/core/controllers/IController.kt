/*
 * Declares the meeting lifecycle contract. There are two init overloads, one for each meeting-info
 * model, along with joinRoom (with or without callbacks), leaveRoom and release. Read-only
 * properties expose each feature object, such as chat, polls and stage.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant

internal interface IController {
    suspend fun init(dyteMeetingInfoV2: DyteMeetingInfoV2)
    suspend fun init(dyteMeetingInfo: DyteMeetingInfo)
    suspend fun joinRoom()
    /**
     * Both callbacks take no arguments, so the failure path learns only that joining failed and
     * gets no cause.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit)
    suspend fun leaveRoom()
    suspend fun release()
    val self: DyteSelfParticipant
    val recording: DyteRecording
    val meetingParticipant: DyteRoomParticipants
    val chat: DyteChat
    val polls: DytePoll
    val meta: DyteMeta
    val plugins: DytePlugins
    val stage: DyteStage
    val liveStream: DyteLiveStream
}
