/*
 * Relays WebRTC transport and producer signalling to a socket server and keeps the producer ids it
 * gets back. onProduce stores the produce parameters for each kind and sends a PRODUCE request
 * through sendUnmuteMessage, whose returned id becomes the current audio or video producer id.
 * After destroyCurrentVideo clears that id, produceVideoIfNeeded reuses the stored video
 * parameters to produce again. Producer ids and the consumer list are changed inside serialScope,
 * and consumers added by onNewConsumer are looked up by id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ProduceData
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each alias is plain String; they label parameters without adding type checking.
 */
typealias RawResponse = String
typealias SendTransport = String
typealias MediaKind = String
typealias RtpParams = String
typealias ProducerId = String

internal class MediaSoupController(controllerContainer: IControllerContainer) :
  BaseController(controllerContainer), IMediaSoupController {

  /**
   * Set only by onProduce and kept so video can be produced again without the caller resending
   * parameters.
   */
  private lateinit var _produceDataAudio: ProduceData
  private lateinit var _produceDataVideo: ProduceData

  /**
   * Null when no video producer is active or the last PRODUCE failed, since an empty id is mapped
   * to null.
   */
  private var _videoProduceId: ProducerId? = null

  override fun getVideoProduceId(): ProducerId? = _videoProduceId

  private var _audioProduceId: ProducerId? = null

  override fun getAudioProduceId(): ProducerId? = _audioProduceId

  /**
   * Kept in arrival order; lookups take the first entry with a matching id.
   */
  private val consumers = ArrayList<WebSocketConsumerModel>()

  override suspend fun onReceiveTransportConnected(
    transportId: String,
    dtlsParameters: String
  ) = withContext(serialScope.coroutineContext) {
    DyteLogger.info("onReceiveTransportConnected")
    val content = HashMap<String, JsonElement>()
    content["transportId"] = JsonPrimitive(transportId)
    // dtlsParameters must be JSON text, sent as a nested object; parse errors propagate to the
    // caller.
    content["dtlsParameters"] = BaseApiService.json.parseToJsonElement(dtlsParameters)
    val rawString: RawResponse =
      (controllerContainer.socketController.sendMessage(
        OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT,
        JsonObject(content)
      ))
  }

  override suspend fun onSendTransportConnected(
    transportId: String,
    dtlsParameters: String
  ) = withContext(serialScope.coroutineContext) {
    DyteLogger.info("onSendTransportConnected")
    val content = HashMap<String, JsonElement>()
    content["transportId"] = JsonPrimitive(transportId)
    content["dtlsParameters"] = BaseApiService.json.parseToJsonElement(dtlsParameters)
    val rawString: RawResponse =
      (controllerContainer.socketController.sendMessage(
        OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT,
        JsonObject(content)
      ))
  }

  override suspend fun onProduce(
    transportId: SendTransport,
    kind: MediaKind,
    rtpParameters: RtpParams,
    appData: String?
  ): ProducerId =
    withContext(serialScope.coroutineContext) {
      val produceData = ProduceData(
        transportId = transportId,
        kind = kind,
        rtpParameters = rtpParameters,
        appData = appData
      )
      // Any kind other than exactly "audio" goes to the video fields. The caller receives the raw
      // id, so it gets "" on failure while the stored id becomes null.
      if (kind == "audio") {
        _produceDataAudio = produceData
        sendUnmuteMessage(produceData).also { _audioProduceId = it.ifEmpty { null } }
      } else {
        _produceDataVideo = produceData
        sendUnmuteMessage(produceData).also { _videoProduceId = it.ifEmpty { null } }
      }
    }

  override suspend fun produceVideoIfNeeded() = withContext(serialScope.coroutineContext) {
    // onProduce must have stored video data first, or reading the lateinit field throws
    // UninitializedPropertyAccessException.
    if (_videoProduceId == null) {
      _videoProduceId = sendUnmuteMessage(_produceDataVideo).ifEmpty { null }
    }
  }

  override fun destroyCurrentVideo() {
    // The id is cleared in a launched job, so it may still be set just after this returns.
    serialScope.launch {
      _videoProduceId = null
    }

  }

  override suspend fun sendDestroyVideoMessage(): Boolean = withContext(serialScope.coroutineContext) {
    // Returns false without sending when no video producer exists; the id itself is not cleared
    // here.
    val prodId: ProducerId = getVideoProduceId() ?: return@withContext false

    val content = HashMap<String, JsonElement>()
    content["producerId"] = JsonPrimitive(prodId)
    controllerContainer.socketController.sendMessage(
      OutboundMeetingEventType.MUTE_VIDEO,
      JsonObject(content)
    )

    true
  }

  private suspend fun sendUnmuteMessage(
    produceData: ProduceData
  ): String {
    // The !! checks and JSON parsing sit outside the try, so null or invalid rtpParameters or
    // appData throw to the caller instead of returning "".
    val content = hashMapOf<String, JsonElement>(
      "transportId" to JsonPrimitive(produceData.transportId),
      "rtpParameters" to BaseApiService.json.parseToJsonElement(produceData.rtpParameters!!),
      "kind" to JsonPrimitive(produceData.kind),
      "appData" to BaseApiService.json.parseToJsonElement(produceData.appData!!),
    )
    return try {
      val resp = controllerContainer.socketController.sendMessage(
        OutboundMeetingEventType.PRODUCE,
        JsonObject(content)
      )
      // A wrong payload type, a null id or a send error all reach the catch, which logs and
      // returns "" as the failure marker.
      val parsedResp =
        controllerContainer.socketMessageResponseParser.parseResponse(resp).payload
            as WebSocketProducerConnectModel

      return requireNotNull(parsedResp.id)
    } catch (e: Exception) {
      DyteLogger.error("MediasoupController::unmute_error", e)
      ""
    }
  }

  override fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel) {
    // Added asynchronously, so the lookups below see the consumer only after this job runs.
    serialScope.launch {
      consumers.add(webSocketConsumerModel)
    }
  }

  override fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData =
    requireNotNull(consumers.find {
      it.id == consumerId
    }!!.appData)

  override fun getConsumerType(consumerId: String): String =
    consumers.find {
      it.id == consumerId
    }?.kind ?: throw IllegalArgumentException("consumer with $consumerId not found")

  /**
   * The send runs later in serialScope and its response is ignored.
   */
  override fun onProducerPause(producerId: ProducerId) {
    val content = mapOf("producerId" to JsonPrimitive(producerId))
    serialScope.launch {
      controllerContainer.socketController.sendMessage(
        OutboundMeetingEventType.PAUSE_PRODUCER,
        JsonObject(content)
      )
    }
  }

  override fun onProducerResume(producerId: ProducerId) {
    val content = mapOf("producerId" to JsonPrimitive(producerId))
    serialScope.launch {
      controllerContainer.socketController.sendMessage(
        OutboundMeetingEventType.RESUME_PRODUCER,
        JsonObject(content)
      )
    }
  }

  /**
   * Sends MUTE_VIDEO but leaves _videoProduceId unchanged.
   */
  override fun onProducerClose(producerId: ProducerId) {
    val content = HashMap<String, JsonElement>()
    content["producerId"] = JsonPrimitive(producerId)
    serialScope.launch {
      controllerContainer.socketController.sendMessage(
        OutboundMeetingEventType.MUTE_VIDEO,
        JsonObject(content)
      )
    }
  }
}
