/*
 * Turns one raw socket text frame into a typed InboundMeetingEvent in two stages: the whole string
 * is first decoded as a ResponseModel envelope, then its payload object is decoded into a model
 * class chosen by the event type. getEventType maps the envelope's type string to an
 * InboundMeetingEventType constant, and parsePayloadModel picks the payload class for that
 * constant. Every decode goes through the Json instance shared with BaseApiService, so that
 * instance's settings govern all parsing here. Any stage that cannot produce a result throws, so
 * parseResponse either returns a complete event or fails.
 */
package io.evbenor.core.socket

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.ResponseModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketActiveSpeakerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketEmptyModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketGetPageModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Holds no state beyond the shared Json reference, so a single instance can parse any number of
 * frames in sequence.
 */
internal class SocketMessageResponseParser : ISocketMessageResponseParser {
    /**
     * This is the same object BaseApiService exposes, so changing that instance's configuration
     * also changes how every socket frame is decoded here.
     */
    private val jsonParser: Json = BaseApiService.json

    /**
     * For example, a frame whose type equals WEB_SOCKET_PEER_MUTED's type string and whose payload
     * is an object resolves to that constant, decodes the payload as WebSocketPeerMuteModel, and
     * returns InboundMeetingEvent(WEB_SOCKET_PEER_MUTED, model).
     */
    override fun parseResponse(response: String): InboundMeetingEvent {
        // Malformed JSON, or JSON that does not fit ResponseModel, makes the decoder throw before
        // any type lookup; nothing here catches it, so the caller receives that exception.
        val responseModel = jsonParser.decodeFromString<ResponseModel>(response)
        val type = responseModel.type
        val payloadObj = responseModel.payload
        // A missing type, or a type string that matches no enum constant, ends parsing with an
        // IllegalArgumentException that names the offending type.
        val eventType = getEventType(type) ?: throw IllegalArgumentException("event type not supported $type")
        // parsePayloadModel returns null only when the payload is absent, because every when
        // branch yields a value. A frame without a payload therefore fails here even for events
        // that map to WebSocketEmptyModel.
        val payloadModel = parsePayloadModel(eventType, payloadObj) ?: throw IllegalArgumentException("payload object not supported $payloadObj")
        return InboundMeetingEvent(eventType, payloadModel)
    }

    /**
     * Scans every constant in declaration order and compares its type field with exact,
     * case-sensitive string equality. If two constants share a type string, the first one wins; a
     * null input returns null without scanning.
     */
    private fun getEventType(type: String?): InboundMeetingEventType? {
        if (type == null) return null
        for (event in InboundMeetingEventType.values()) {
            if (event.type == type) return event
        }
        return null
    }

    private fun parsePayloadModel(
        eventType: InboundMeetingEventType,
        jsonObject: JsonObject?
    ): BasePayloadModel? {
        // This null becomes an exception in parseResponse, so the branches below never see a
        // missing payload.
        if (jsonObject == null) return null

        // The when is used as an expression over an enum and has no else, so it must be
        // exhaustive. Adding a constant to InboundMeetingEventType will not compile until it is
        // given a branch here.
        return when (eventType) {
            InboundMeetingEventType.WEB_SOCKET_ROOM_STATE -> {
                jsonParser.decodeFromJsonElement<WebSocketRoomStateModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ROUTER_CAPABILITY -> {
                jsonParser.decodeFromJsonElement<RouterCapabilitiesModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_CREATE_TRANSPORT -> {
                jsonParser.decodeFromJsonElement<WebRtcCreateTransportModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_JOIN_ROOM -> {
                jsonParser.decodeFromJsonElement<WebSocketJoinRoomModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> {
                jsonParser.decodeFromJsonElement<WebSocketMeetingPeerUser>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> {
                jsonParser.decodeFromJsonElement<WebSocketSelectedPeersModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> {
                jsonParser.decodeFromJsonElement<WebSocketConsumerModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> {
                jsonParser.decodeFromJsonElement<WebSocketConnectTransportModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> {
                jsonParser.decodeFromJsonElement<WebSocketProducerConnectModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> {
                jsonParser.decodeFromJsonElement<WebSocketPeerMuteModel>(jsonObject)
            }
            // Muted and unmuted share one model; only the event type tells them apart, so
            // consumers must check eventType rather than the payload class.
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> {
                jsonParser.decodeFromJsonElement<WebSocketPeerMuteModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> {
                jsonParser.decodeFromJsonElement<WebSocketProducerClosedModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> {
                jsonParser.decodeFromJsonElement<WebSocketConsumerResumedModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> {
                jsonParser.decodeFromJsonElement<WebSocketConsumerClosedModel>(jsonObject)
            }
            // Pause reuses the consumer-closed model, so a pause and a close arrive with the same
            // payload class and differ only by event type.
            InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER -> {
                jsonParser.decodeFromJsonElement<WebSocketConsumerClosedModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> {
                jsonParser.decodeFromJsonElement<WebSocketPeerLeftModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> {
                jsonParser.decodeFromJsonElement<WebSocketChatMessage>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> {
                jsonParser.decodeFromJsonElement<WebSocketChatMessagesModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> {
                jsonParser.decodeFromJsonElement<WebSocketPollsModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ON_POLL -> {
                jsonParser.decodeFromJsonElement<WebSocketPollModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> {
                jsonParser.decodeFromJsonElement<WebSocketWaitlistPeerAdded>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> {
                jsonParser.decodeFromJsonElement<WebSocketWaitlistPeerAccepted>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> {
                jsonParser.decodeFromJsonElement<WebSocketWaitlistPeerRejected>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> {
                jsonParser.decodeFromJsonElement<WebSocketWaitlistPeerClosed>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_GET_PAGE -> {
                jsonParser.decodeFromJsonElement<WebSocketGetPageModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER -> {
                jsonParser.decodeFromJsonElement<WebSocketActiveSpeakerModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PEER_PINNED -> {
                jsonParser.decodeFromJsonElement<WebSocketPeerPinnedModel>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED -> {
                jsonParser.decodeFromJsonElement<WebSocketPluginEnabled>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED -> {
                jsonParser.decodeFromJsonElement<WebSocketPluginDisabled>(jsonObject)
            }
            // Both plugin event types keep the raw JsonObject instead of decoding it, so no
            // payload shape is checked here and any object is accepted.
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT, InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA -> {
                WebSocketPluginEvent(jsonObject)
            }
            // These six stage and presenting events share one payload class, so code handling
            // WebSocketWebinarStagePeer must branch on the event type to know which action
            // occurred.
            InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE,
            InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE,
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN,
            InboundMeetingEventType.WEB_SOCKET_PEER_REMOVED_FROM_STAGE,
            InboundMeetingEventType.WEB_SOCKET_PEER_STARTED_PRESENTING,
            InboundMeetingEventType.WEB_SOCKET_PEER_STOPPED_PRESENTING -> {
                jsonParser.decodeFromJsonElement<WebSocketWebinarStagePeer>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED -> {
                jsonParser.decodeFromJsonElement<WebSocketWebinarRequestToJoinPeerAdded>(jsonObject)
            }
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE -> {
                // The raw object is wrapped as-is, so its fields are not validated at this point.
                WebSocketRoomMessage(jsonObject)
            }
            // These thirteen events all decode into WebSocketEmptyModel. As with every other type,
            // their payload object must still be present to get past the null check in
            // parseResponse.
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO, InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
            InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER, InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED,
            InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED, InboundMeetingEventType.WEB_SOCKET_KICKED,
            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO, InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED,
            InboundMeetingEventType.WEB_SOCKET_REMOVED_FROM_STAGE, InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED,
            InboundMeetingEventType.WEB_SOCKET_STARTED_PRESENTING, InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING,
            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO -> {
                jsonParser.decodeFromJsonElement<WebSocketEmptyModel>(jsonObject)
            }
        }
    }
}
