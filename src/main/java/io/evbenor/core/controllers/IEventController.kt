/*
 * Declares the event hub contract. Callers register and unregister listeners for each event
 * category through matched add/remove pairs. Participant update listeners are registered against a
 * specific DyteMeetingParticipant rather than globally. dispose ends all registrations together,
 * and triggerEvent fires an event from its DyteEventType alone, with no payload. A remove call
 * applies only to a listener instance that was earlier passed to the matching add.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.listeners.DytePermissionEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener

/**
 * Responsible for all internal and external event flow.
 */
internal interface IEventController {

    /**
     * Add event listener for internal [DyteSelfEventsListener]
     */
    fun addSelfEventListener(selfEventListener: DyteSelfEventsListener)

    /**
     * Remove already added internal [DyteSelfEventsListener] from [addSelfEventListener]
     */
    fun removeSelfEventListener(selfEventListener: DyteSelfEventsListener)

    /**
     * Add room event listener for external [DyteMeetingRoomEventsListener]
     */
    fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)

    /**
     * Remove previously added room event listener
     */
    fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)

    /**
     * Add participant event listener
     */
    fun addParticipantEventListener(participantEventsListener: DyteParticipantEventsListener)

    /**
     * Remove previously added participant event listener
     */
    fun removeParticipantEventListener(participantEventsListener: DyteParticipantEventsListener)

    /**
     * Camera, microphone and permission listeners follow the same pattern as the documented pairs
     * above: each remove takes the instance that was earlier passed to its add.
     */
    fun addCameraEventListener(cameraEventsListener: DyteCameraEventsListener)

    fun removeCameraEventListener(cameraEventsListener: DyteCameraEventsListener)

    fun addMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener)

    fun removeMicrophoneEventListener(microphoneEventsListener: DyteMicrophoneEventsListener)

    fun addPermissionEventListener(permissionEventsListener: DytePermissionEventsListener)

    fun removePermissionEventListener(permissionEventsListener: DytePermissionEventsListener)

    fun addPluginEventListener(pluginEventsListener: DytePluginEventsListener)

    fun removePluginEventListener(pluginEventsListener: DytePluginEventsListener)

    fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

    fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

    fun addWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener)

    fun removeWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener)

    /**
     * Webinar registration is typed on DyteStageEventListener, so a stage listener is what callers
     * pass here and to removeWebinarEventListener.
     */
    fun addWebinarEventListener(webinarEventsListener: DyteStageEventListener)

    fun removeWebinarEventListener(webinarEventsListener: DyteStageEventListener)

    /**
     * Unlike the other add methods, this registration is scoped to one participant, so the
     * listener is tied to the given DyteMeetingParticipant and both arguments identify it.
     */
    fun addParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    )

    /**
     * Takes the same participant and listener pair that was given to addParticipantUpdateListener.
     */
    fun removeParticipantUpdateListener(
        dyteMeetingParticipant: DyteMeetingParticipant,
        dyteParticipantUpdateListener: DyteParticipantUpdateListener
    )

    /**
     * This plural form takes only the participant and no listener, so it drops that participant's
     * update listeners in one call.
     */
    fun removeParticipantUpdateListeners(dyteMeetingParticipant: DyteMeetingParticipant)

    fun addChatEventsListener(chatEventsListener: DyteChatEventsListener)

    fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener)

    fun addPollEventsListener(pollEventsListener: DytePollEventsListener)

    fun removePollEventsListener(pollEventsListener: DytePollEventsListener)

    /**
     * The contract does not say what happens when the same instance is added twice or when a
     * listener that was never added is removed.
     */
    fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

    fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

    /**
     * Register a listener for data updates.
     *
     * @param dataUpdateListener The listener to add.
     */
    fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    /**
     * Remove a previously added data update listener.
     *
     * @param dataUpdateListener The listener previously passed to [addDataUpdateListener].
     */
    fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    /**
     * Disposes of the registered listeners.
     */
    fun dispose()

    /**
     * Only initiates events and does not pass metadata
     */
    fun triggerEvent(eventType: DyteEventType)
}
