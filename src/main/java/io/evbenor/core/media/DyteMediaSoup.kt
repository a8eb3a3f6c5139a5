/*
 * Connects signalling payloads to the media library. It turns router capabilities into a loaded
 * Device, builds a receive transport and a send transport from server models, and turns consumer
 * payloads into consumers linked to meeting participants. It also produces the local microphone
 * and camera tracks. Call init first, then loadRouterRtpCapabilities, and only then create either
 * transport, because both transport builders and both producers use mediaSoupDevice. Both
 * transport observers, and the queued consumer work (new, close, resume, clear), run on one
 * single-threaded serialScope. The consumer work also runs under consumerMutex, so consumers and
 * consumersToParticipants change in arrival order. The call-stats client is told about every
 * transport, producer and consumer this class creates.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceCandidateType
import io.evbenor.media.IceParameters
import io.evbenor.media.Producer
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

internal class DyteMediaSoup(
  private val callStatsClient: CallStats
) : IDyteMediaSoupUtils {
  /**
   * Assigned only in init. Any method that reads it before init throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var controllerContainer: IControllerContainer

  private lateinit var mediaUtils: IDyteMediaUtils

  /**
   * Null until createWebRtcTransportProd runs, and set back to null by leaveCall. The observer
   * handlers and createMicProducer/createCameraProducer dereference it with !! or a null check.
   */
  private var sendTransport: Transport? = null

  /**
   * Null until createWebRtcTransportRecv runs, and set back to null by leaveCall.
   * _handleNewConsumer uses it with !!, so a consumer that arrives before the receive transport
   * exists throws inside its serialScope coroutine.
   */
  private var receiveTransport: Transport? = null

  /**
   * Set to true by onCameraStreamKilled, and nothing in this class sets it back to false. Once it
   * is set, every unmuteSelfVideo fetches a fresh video track.
   */
  private var onCameraStreamKilled = false;

  private val jsonParser = BaseApiService.json

  /**
   * Maps a consumer id to the participant it belongs to. _handleNewConsumer always stores a
   * non-null participant, so the readers (close and resume) treat a missing entry as an error
   * through requireNotNull.
   */
  internal val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant?>();
  /**
   * Live consumers, kept in step with consumersToParticipants. The add, remove and clear calls
   * reached through the override methods all run on serialScope under consumerMutex.
   */
  internal val consumers = ArrayList<Consumer>()

  /**
   * Null means no audio producer yet. enableMicImpl and createMicProducer refuse to produce again
   * while it is non-null, and leaveCall resets it.
   */
  private var micProducer: Producer? = null;
  /**
   * muteSelfVideo closes this producer but keeps the reference. For that reason
   * createCameraProducer checks closed, not just null, before it produces again.
   */
  private var cameraProducer: Producer? = null;

  /**
   * Rebuilt on every loadRouterRtpCapabilities call. The loaded check in enableCamImpl and
   * enableMicImpl only works after that first assignment; before it, the lateinit access throws.
   */
  private lateinit var mediaSoupDevice: Device;

  /**
   * The camera track being published. muteSelfVideo and leaveCall set it to null, and
   * enableCamImpl, createCameraProducer and unmuteSelfVideo recreate it on demand.
   */
  private var localVideoTrack: VideoStreamTrack? = null;

  /**
   * The microphone track. Muting only disables it; leaveCall sets it to null.
   */
  private var localAudioTrack: AudioStreamTrack? = null;

  /**
   * Serializes the consumer bookkeeping. Each caller takes it inside a serialScope coroutine, so a
   * close or resume queued after a new-consumer request sees that consumer already added.
   */
  private val consumerMutex = Mutex()
  /**
   * One serial scope for consumer work and both transport observers. Together with consumerMutex, this
   * keeps new and resume requests in arrival order.
   */
  private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteMediaSoup"))

  /**
   * Prepares media for this participant. It sets the platform on mediaUtils before keeping a
   * reference to it, then starts call stats, then creates local tracks only where permission and
   * preset both allow it. The camera track and _videoEnabled are written to self. The audio branch
   * sets only _audioEnabled; the audio track stays private to this class.
   */
  override fun init(controllerContainer: IControllerContainer) {
    controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(controllerContainer.platformUtilsProvider.platformUtils.osName);

    this.controllerContainer = controllerContainer;
    this.mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils;

    // Must follow the assignment of controllerContainer, because startCallStats reads
    // metaController.peerId through it.
    startCallStats()

    if (controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)
      && controllerContainer.presetController.canPublishVideo()
    ) {
      this.localVideoTrack = this.mediaUtils.getVideoTrack();

      controllerContainer.selfController.self._videoTrack = this.localVideoTrack
      controllerContainer.selfController.self._videoEnabled = true
    }
    if (controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)
      && controllerContainer.presetController.canPublishAudio()
    ) {
      this.localAudioTrack = this.mediaUtils.createAudioTrack();

      controllerContainer.selfController.self._audioEnabled = true
    }
  }

  /**
   * Authenticates the call-stats client with this peer's id, then starts its periodic ping stats,
   * passing 7000L as the interval argument.
   */
  private fun startCallStats() {
    this.callStatsClient.authenticate(AuthPayload(controllerContainer.metaController.peerId));
    this.callStatsClient.startPingStats(7000L);
  }

  /**
   * Converts the router's capability model into library types and loads a new Device from it. A
   * null codecs or headerExtensions list gives an empty list. Inside each entry, kind, mimeType,
   * clockRate, feedback type/parameter, header kind and direction are required, and any missing
   * one throws NullPointerException. Codec parameters are not carried over: each codec gets an
   * empty map. For example, an entry with kind "audio", mimeType "audio/opus", clockRate 48000 and
   * channels 2 becomes LocalRtpCodecParameters with those values and no parameters.
   */
  override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel) {
    this.mediaSoupDevice = Device(MediasoupLogger())
    DyteLogger.info("Mediasoup::device_created");

    val localCodecs = ArrayList<LocalRtpCodecParameters>();
    val localHeaderExtensions = ArrayList<RtpHeaderExtension>();

    routerRtpCapabilities.codecs?.forEach { codec ->
      val localRtcpFeedback = ArrayList<RtcpFeedback>();

      codec.rtcpFeedback?.forEach { fb ->
        localRtcpFeedback.add(
          RtcpFeedback(
            type = fb.type!!,
            parameter = fb.parameter!!
          )
        );
      };

      localCodecs.add(
        LocalRtpCodecParameters(
          kind = RTCRtpMediaType.fromString(codec.kind!!),
          mimeType = codec.mimeType!!,
          preferredPayloadType = codec.preferredPayloadType,
          clockRate = codec.clockRate!!,
          numChannels = codec.channels,
          parameters = mutableMapOf(),
          rtcpFeedback = localRtcpFeedback
        )
      )
    };

    // preferredId, preferredEncrypt and uri are copied as they are; only kind and direction go
    // through fromString.
    routerRtpCapabilities.headerExtensions?.forEach {
      localHeaderExtensions.add(
        RtpHeaderExtension(
          kind = RTCRtpMediaType.fromString(it.kind!!),
          uri = it.uri,
          preferredId = it.preferredId,
          preferredEncrypt = it.preferredEncrypt,
          direction = RtpHeaderDirection.fromString(it.direction!!)
        )
      );
    }

    val newRtp = RtpCapabilities(
      codecs = localCodecs,
      headerExtensions = localHeaderExtensions
    )

    // Disable the video orientation extension so its URI no longer matches
    localHeaderExtensions.forEachIndexed { index, rtpHeaderExtension ->
      if (rtpHeaderExtension.uri == "urn:3gpp:video-orientation") {
        // Only uri changes; kind, preferredId and direction stay, so the entry remains in the list
        // with a URI that matches nothing.
        localHeaderExtensions[index].uri = "do not respect !urn:3gpp:video-orientation!"
      }
    }


    // Must finish before canProduce, createRecvTransport or createSendTransport is used, since
    // those all depend on a loaded device.
    mediaSoupDevice.load(newRtp)

    DyteLogger.info("Mediasoup::device_loaded");
  }

  /**
   * Builds the receive transport from the server's model, registers it with call stats and starts
   * its observer. model.id, iceParameters with all three fields, and dtlsParameters.role are
   * required; each candidate also needs ip, port, priority, protocol and type. A null candidate or
   * fingerprint list yields an empty list.
   */
  override suspend fun createWebRtcTransportRecv(
    model: WebRtcCreateTransportModel,
    iceServers: List<IceServerData>
  ) {
    val id = requireNotNull(model.id)
    val iceServersList = arrayListOf<IceServer>()
    // Only servers with a non-blank username are kept, and each of those must also have a
    // credential, or the !! below throws. Each server becomes a one-URL IceServer.
    iceServers.filter {
      !it.username.isNullOrBlank()
    }.forEach {
      iceServersList.add(
        IceServer(
          urls = listOf(it.url),
          username = it.username!!,
          credential = it.credential!!
        )
      )
    }
    val localIceParameters = IceParameters(
      usernameFragment = model.iceParameters!!.usernameFragment!!,
      password = model.iceParameters!!.password!!,
      iceLite = model.iceParameters!!.iceLite!!
    )
    val localIceCandidate = ArrayList<IceCandidate>()
    model.iceCandidates?.forEach {
      // The transport string follows tcpType: a candidate with tcpType "passive" becomes "tcp",
      // and one with no tcpType becomes "udp".
      localIceCandidate.add(
        IceCandidate(
          foundation = it.foundation,
          address = it.ip!!,
          port = it.port!!,
          priority = it.priority!!,
          protocol = Protocol.fromString(it.protocol!!),
          type = IceCandidateType.fromString(it.type!!),
          tcpType = it.tcpType?.let { tcpType -> TcpType.fromString(tcpType) },
          transport = if (it.tcpType != null) "tcp" else "udp"
        )
      )
    }
    val localFingerprints = ArrayList<DtlsFingerprint>()
    model.dtlsParameters?.fingerprints?.forEach {
      localFingerprints.add(
        DtlsFingerprint(
          algorithm = it.algorithm!!,
          value = it.value!!
        )
      )
    }
    val localDtlsParameters = io.evbenor.media.DtlsParameters(
      role = DtlsRole.fromString(model.dtlsParameters!!.role!!),
      fingerprints = localFingerprints
    )
    DyteLogger.info("Mediasoup::recvTransport::initializing")
    receiveTransport = mediaSoupDevice.createRecvTransport(
      id = id,
      iceParameters = localIceParameters,
      iceCandidates = localIceCandidate,
      dtlsParameters = localDtlsParameters,
      iceServers = iceServersList
    )
    DyteLogger.info("Mediasoup::recvTransport::initialized")

    receiveTransport?.let {
      callStatsClient.registerConsumingTransport(TransportFacade(false, it))
    }

    // Must run after receiveTransport is assigned, because handleReceiveTransport dereferences it
    // with !!.
    this.handleReceiveTransport()
  }

  /**
   * Builds the send transport with the same conversion as createWebRtcTransportRecv, registers it
   * with call stats, attaches its observer and then starts producing local media.
   */
  override suspend fun createWebRtcTransportProd(
    model: WebRtcCreateTransportModel,
    iceServers: List<IceServerData>
  ) {
    val id = requireNotNull(model.id)
    val iceServersList = arrayListOf<IceServer>()
    iceServers.filter {
      !it.username.isNullOrBlank()
    }.forEach {
      iceServersList.add(
        IceServer(
          urls = listOf(it.url),
          username = it.username!!,
          credential = it.credential!!
        )
      )
    }
    val localIceParameters = IceParameters(
      usernameFragment = model.iceParameters!!.usernameFragment!!,
      password = model.iceParameters!!.password!!,
      iceLite = model.iceParameters!!.iceLite!!
    )
    val localIceCandidate = ArrayList<IceCandidate>()
    model.iceCandidates?.forEach {
      localIceCandidate.add(
        IceCandidate(
          foundation = it.foundation,
          address = it.ip!!,
          port = it.port!!,
          priority = it.priority!!,
          protocol = Protocol.fromString(it.protocol!!),
          type = IceCandidateType.fromString(it.type!!),
          tcpType = it.tcpType?.let { tcpType -> TcpType.fromString(tcpType) },
          transport = if (it.tcpType != null) "tcp" else "udp"
        )
      )
    }
    val localFingerprints = ArrayList<DtlsFingerprint>()
    model.dtlsParameters?.fingerprints?.forEach {
      localFingerprints.add(
        DtlsFingerprint(
          algorithm = it.algorithm!!,
          value = it.value!!
        )
      )
    }
    val localDtlsParameters = io.evbenor.media.DtlsParameters(
      role = DtlsRole.fromString(model.dtlsParameters!!.role!!),
      fingerprints = localFingerprints
    )

    DyteLogger.info("Mediasoup::sendTransport::initializing")
    sendTransport = mediaSoupDevice.createSendTransport(
      id = id,
      iceParameters = localIceParameters,
      iceCandidates = localIceCandidate,
      dtlsParameters = localDtlsParameters,
      iceServers = iceServersList
    )
    DyteLogger.info("Mediasoup::sendTransport::initialized")


    sendTransport?.let {
      callStatsClient.registerProducingTransport(TransportFacade(false, it))
    }

    // The observer that answers "produce" events with the server's producer id is launched before
    // produceMedia calls produce.
    this.handleProduceTransport()
    this.produceMedia()
  }

  /**
   * Video needs both the preset and metaController.isVideoEnabled; audio needs only the preset.
   * The early return skips audio alone, after video has already been attempted.
   */
  override suspend fun produceMedia() {
    DyteLogger.info("Mediasoup::produceMedia");

    val videoEnableByDeveloper = controllerContainer.metaController.isVideoEnabled

    if (controllerContainer.presetController.canPublishVideo() && videoEnableByDeveloper) {
      this.connectCameraTransport();
    }
    if (!controllerContainer.presetController.canPublishAudio()) return;
    // The connect methods repeat the preset check and also check device permission before
    // producing.
    this.connectAudioTransport("");
  }

  /**
   * Returns at once and queues the work on serialScope under consumerMutex. onDone is called only
   * when a consumer is actually created.
   */
  override fun handleNewConsumer(
    webSocketConsumerModel: WebSocketConsumerModel,
    onDone: () -> Unit
  ) {
    serialScope.launch {
      consumerMutex.withLock {
        this@DyteMediaSoup._handleNewConsumer(webSocketConsumerModel, onDone)
      }
    }
  }

  /**
   * Builds a consumer on the receive transport from a server payload. It returns without calling
   * onDone when no joined participant has the payload's peerId. The id, producerId, kind,
   * rtpParameters with mid, codecs, headerExtensions, rtcp, and appData.screenShare are all
   * required, so a missing one throws.
   */
  suspend fun _handleNewConsumer(
    webSocketConsumerModel: WebSocketConsumerModel,
    onDone: () -> Unit
  ) {
    val participant =
      controllerContainer.participantController.meetingRoomParticipants.joined.find { participant ->
        participant.id == webSocketConsumerModel.peerId
      }
        ?: return
    val id = requireNotNull(webSocketConsumerModel.id)
    val producerId = requireNotNull(webSocketConsumerModel.producerId)
    val kind = requireNotNull(webSocketConsumerModel.kind)
    val rtpParameters = webSocketConsumerModel.rtpParameters!!
    val encodings = arrayListOf<CommonRtpEncodingParameters>()
    rtpParameters.encodings?.forEach {
      val encoding = CommonRtpEncodingParameters()
      encoding.ssrc = it.ssrc!!.toInt().toLong()
      encodings.add(encoding)
    }
    DyteLogger.info(
      "Mediasoup::consumer::initializing",
      mapOf(
        "consumer.kind" to kind,
        "consumer.producerId" to producerId
      )
    )
    // Every codec gets the same five parameter keys, filled from the payload's parameters object,
    // which must be non-null.
    val localRtpParameters = LocalRtpParameters(
      mid = rtpParameters.mid!!,
      encodings = encodings,
      codecs = rtpParameters.codecs!!.map {
        LocalRtpCodecParameters(
          clockRate = it.clockRate,
          rtcpFeedback = it.rtcpFeedback!!.map {
            RtcpFeedback(
              type = it.type,
              parameter = it.parameter
            )
          }.toMutableList(),
          parameters = mutableMapOf(
            "apt" to JsonPrimitive(it.parameters!!.apt),
            "profile-id" to JsonPrimitive(it.parameters!!.profileId),
            "profile-level-id" to JsonPrimitive(it.parameters!!.profileLevelId),
            "packetization-mode" to JsonPrimitive(it.parameters!!.packetizationMode),
            "level-asymmetry-allowed" to JsonPrimitive(
              it.parameters!!.levelAsymmetryAllowed
            )
          ),
          mimeType = it.mimeType!!,
          preferredPayloadType = it.preferredPayloadType,
          kind = if (it.mimeType!!.contains("video")) {
            RTCRtpMediaType.RTCRtpMediaTypeVideo
          } else {
            RTCRtpMediaType.RTCRtpMediaTypeAudio
          },
          numChannels = it.channels,
          payloadType = it.payloadType
        )
      }.toMutableList(),
      headerExtensions = rtpParameters.headerExtensions!!.map {
        RtpHeaderExtensionParameters(
          encrypted = it.encrypt,
          id = it.id,
          uri = it.uri
        )
      }.toMutableList(),
      rtcp = LocalRtcpParameters(
        mux = rtpParameters.rtcp!!.mux,
        cname = rtpParameters.rtcp.cname!!,
        reducedSize = rtpParameters.rtcp.reducedSize!!
      )
    )
    // The peerId and screenShare keys set in appData here are read back by handleCloseConsumer and
    // _resumeConsumer.
    val consumer = receiveTransport!!.consume(
      id = id,
      producerId = producerId,
      peerId = webSocketConsumerModel.peerId!!,
      kind = RTCRtpMediaType.fromString(kind),
      rtpParameters = localRtpParameters,
      appData = mapOf(
        "peerId" to webSocketConsumerModel.appData!!.peerId,
        "screenShare" to webSocketConsumerModel.appData.screenShare!!
      ),
    )
    // The list and the map are updated together; close and resume both look the consumer up in the
    // list and then require its map entry.
    consumers.add(consumer)
    consumersToParticipants[id] = participant
    DyteLogger.info(
      "Mediasoup::consumer::initialized",
      mapOf(
        "consumer.kind" to kind,
        "consumer.id" to consumer.id,
        "consumer.producerId" to producerId
      )
    )
    callStatsClient.registerConsumer(ConsumerFacade(false, consumer))
    // Runs only after the consumer is stored, so a caller that resumes from onDone finds it.
    onDone()
  }

  /**
   * Does nothing for a payload without an id. Otherwise the lookup, teardown and removal are
   * queued behind any pending consumer work.
   */
  override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
    val consumerId = webSocketConsumerModel.id
    if (consumerId == null) {
      return;
    }
    DyteLogger.info(
      "Mediasoup::consumer::closing",
      mapOf(
        "consumer.id" to consumerId
      )
    );
    // Runs on serialScope under consumerMutex, like new and resume, so the lookup and removal
    // never race a consumer being added and keep arrival order.
    serialScope.launch {
      consumerMutex.withLock {
        val consumer = consumers.find {
          it.id == consumerId
        };
        if (consumer != null) {
          val appDataObj = consumer.appData;
          val appData = ConsumerAppData(
            peerId = appDataObj["peerId"] as String,
            screenShare = (appDataObj["screenShare"] as? Boolean) ?: false
          )
          if (appData.screenShare == true) {
            // Only screen-share consumers need the participant. A missing map entry throws inside
            // the coroutine and leaves the consumer in place.
            val participant = requireNotNull(consumersToParticipants[consumerId])

            val screenshare =
              controllerContainer.participantController.meetingRoomParticipants.screenshares.find {
                participant.id == it.id
              }

            if (screenshare != null) {
              // The track is cleared on the screen-share participant before the controller is told
              // that sharing ended.
              screenshare._screenShareTrack = null
              controllerContainer.participantController.onPeerScreenSharedEnded(screenshare);
            }
          }
          // Bookkeeping is removed before close(), so no later queued task can find a closed
          // consumer.
          consumers.remove(consumer)
          consumersToParticipants.remove(consumerId)
          consumer.close()
          DyteLogger.info(
            "Mediasoup::consumer::closed",
            mapOf(
              "consumer.id" to consumerId
            )
          );
        } else {
          DyteLogger.error(
            "Mediasoup::consumer::close::not_found",
            mapOf(
              "consumer.id" to consumerId
            )
          );
        }
      }
    }
  }

  /**
   * Queued like new consumers, so a resume that arrives after its new-consumer request runs after
   * that consumer is stored.
   */
  override fun resumeConsumer(consumerId: String) {
    serialScope.launch {
      consumerMutex.withLock {
        this@DyteMediaSoup._resumeConsumer(consumerId)
      }
    }
  }

  /**
   * Attaches a resumed consumer's track to its participant. Audio consumers are found but change
   * nothing here. A video consumer whose appData screenShare equals Boolean true starts a screen
   * share. Any other video consumer becomes the participant's camera track, with _videoEnabled
   * copied from the track, followed by an OnPeerVideoUpdate event. An unknown id is logged; a
   * known id without a participant entry throws.
   */
  fun _resumeConsumer(id: String) {
    val consumer = consumers.find {
      it.id == id
    };
    if (consumer != null) {
      val participant = requireNotNull(consumersToParticipants[id])
      if (consumer.track !is AudioStreamTrack) {
        val screenShare = consumer.appData["screenShare"] == true;
        if (screenShare) {
          this.controllerContainer.participantController.onPeerScreenShareStarted(
            participant = DyteScreenShareMeetingParticipant.get(participant),
            screenshareTrack = consumer.track as VideoStreamTrack,
          )
        } else {
          participant._videoTrack = consumer.track as VideoStreamTrack
          participant._videoEnabled = (consumer.track as VideoStreamTrack).enabled

          controllerContainer.eventController.triggerEvent(
            DyteEventType.OnPeerVideoUpdate(participant)
          )
        }
      }
    } else {
      DyteLogger.error(
        "Mediasoup::consumer::resume::not_found",
        mapOf(
          "consumer.id" to id
        )
      )
    }
  }

  override fun handleResumeConsumer(id: String) {
    TODO("Not yet implemented")
  }

  override fun handlePauseConsumer(id: String) {
    TODO("Not yet implemented")
  }

  /**
   * Produces video only when the preset allows it and camera permission is granted; otherwise it
   * logs and returns.
   */
  override suspend fun connectCameraTransport() {
    val videoEnableByDeveloper = controllerContainer.presetController.canPublishVideo()

    if (videoEnableByDeveloper && controllerContainer.permissionController.isPermissionGranted(
        PermissionType.CAMERA
      )
    ) {
      enableCamImpl()
    } else {
      DyteLogger.error(
        "Mediasoup::producer::produce_not_permitted",
        mapOf(
          "kind" to "video"
        )
      )
    }
  }

  /**
   * Produces audio only when the preset allows it and microphone permission is granted. The id
   * argument is not read here.
   */
  override suspend fun connectAudioTransport(id: String) {
    val audioEnableByDeveloper = controllerContainer.presetController.canPublishAudio()

    if (audioEnableByDeveloper && controllerContainer.permissionController.isPermissionGranted(
        PermissionType.MICROPHONE
      )
    ) {
      enableMicImpl()
    } else {
      DyteLogger.error(
        "Mediasoup::producer::produce_not_permitted",
        mapOf(
          "kind" to "audio"
        )
      )
    }
  }

  /**
   * Runs the camera guards in order: no existing producer, device loaded, device able to produce
   * video, self video enabled. Each failing guard logs and returns. Any exception, including one
   * from produce, is logged with its stack trace instead of being thrown.
   */
  private suspend fun enableCamImpl() {
    try {
      if (cameraProducer != null) {
        DyteLogger.warn(
          "Mediasoup::producer::producer_exist",
          mapOf(
            "kind" to "video"
          )
        )
        return;
      }

      if (!mediaSoupDevice.loaded) {
        DyteLogger.error(
          "Mediasoup::producer::device_not_loaded",
        )
        return
      }
      if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)) {
        DyteLogger.error(
          "Mediasoup::producer::cannot_produce",
          mapOf(
            "kind" to "video"
          )
        )
        return
      }

      // self._videoEnabled is set to true by init only when permission and preset allowed it, so
      // without that this path stops here.
      if (!controllerContainer.selfController.self._videoEnabled) {
        DyteLogger.warn("Mediasoup::producer::video_disabled")
        return
      }

      // A track is fetched only when none exists, and a freshly fetched track is enabled.
      if (localVideoTrack == null) {
        localVideoTrack = mediaUtils.getVideoTrack()
        localVideoTrack?.enabled = true
      }
      createCameraProducer()
    } catch (error: Exception) {
      DyteLogger.error(
        "Mediasoup::producer::error",
        mapOf(
          "kind" to "video",
          "stack" to error.stackTraceToString()
        )
      )
    }
  }

  /**
   * Runs the same guards as enableCamImpl for audio, but does not check self._audioEnabled.
   */
  private suspend fun enableMicImpl() {
    try {
      if (micProducer != null) {
        DyteLogger.warn(
          "Mediasoup::producer::producer_exist",
          mapOf(
            "kind" to "audio"
          )
        )
        return;
      }

      if (!mediaSoupDevice.loaded) {
        DyteLogger.error(
          "Mediasoup::producer::device_not_loaded",
        )
        return
      }
      if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio)) {
        DyteLogger.error(
          "Mediasoup::producer::cannot_produce",
          mapOf(
            "kind" to "audio"
          )
        )
        return
      }

      if (localAudioTrack == null) {
        // A new track's enabled state follows self._audioEnabled, so a participant who starts
        // muted produces a disabled track.
        localAudioTrack = mediaUtils.createAudioTrack();
        localAudioTrack?.enabled = controllerContainer.selfController.self._audioEnabled;
      }
      createMicProducer()

    } catch (error: Exception) {
      DyteLogger.error(
        "Mediasoup::producer::error",
        mapOf(
          "kind" to "audio",
          "stack" to error.stackTraceToString()
        )
      )
      // On failure the track is disabled so no audio leaves through a half-built producer.
      localAudioTrack?.enabled = false
    }
  }

  /**
   * Produces audio from localAudioTrack on sendTransport. It needs both to be present, the preset
   * to allow audio, and no existing micProducer. mediaUtils.getAudioStream() must be non-null or
   * !! throws. Only peerId goes into appData; the send observer's "produce" handler reads it back.
   */
  private suspend fun createMicProducer() {
    if (sendTransport != null && localAudioTrack != null) {
      if (!controllerContainer.presetController.canPublishAudio()) {
        DyteLogger.warn(
          "Mediasoup::producer::produce_not_permitted",
          mapOf(
            "kind" to "audio"
          )
        )
        return
      }
      if (micProducer == null) {
        val appData = ConsumerAppData(
          screenShare = false,
          peerId = controllerContainer.metaController.peerId
        )
        DyteLogger.warn("Mediasoup::producer::initializing")
        micProducer = sendTransport!!.produce(
          track = localAudioTrack!!,
          stream = mediaUtils.getAudioStream()!!,
          appData = mapOf(
            "peerId" to appData.peerId
          ),
        )
        if (micProducer != null) {
          DyteLogger.warn(
            "Mediasoup::producer::initialized",
            mapOf(
              "producer.kind" to "audio",
              "producer.id" to micProducer!!.id
            )
          )
          callStatsClient.registerProducer(ProducerFacade(false, micProducer!!))
        }
      } else {
        DyteLogger.warn("Mediasoup::producer::already_exists")
      }
    } else {
      DyteLogger.error("Mediasoup::producer::Send transport or local audio track is null")
    }
  }

  /**
   * Produces video from localVideoTrack on sendTransport. Unlike the mic path, a closed producer
   * does not block a new one, which is what lets unmuteSelfVideo publish again after
   * muteSelfVideo.
   */
  private suspend fun createCameraProducer() {
    if (cameraProducer != null && !cameraProducer!!.closed) {
      DyteLogger.error("MediasoupCamera producer already exists and is open")
      return
    }

    if (sendTransport != null && localVideoTrack != null) {
      if (!controllerContainer.presetController.canPublishVideo()) {
        DyteLogger.warn(
          "Mediasoup::producer::produce_not_permitted",
          mapOf(
            "kind" to "video"
          )
        )
        return;
      }
      val appData = ConsumerAppData(
        screenShare = false,
        peerId = controllerContainer.metaController.peerId
      )
      // An ended track cannot be published, so it is replaced before produce, and self is pointed
      // at the current track.
      if (getReadyState(localVideoTrack!!) is MediaStreamTrackState.Ended) {
        localVideoTrack = mediaUtils.getVideoTrack();
      }
      controllerContainer.selfController.self._videoTrack = localVideoTrack;

      DyteLogger.warn(
        "Mediasoup::producer::initializing",
        mapOf(
          "producer.kind" to "video"
        )
      )
      cameraProducer = sendTransport!!.produce(
        track = localVideoTrack!!,
        stream = mediaUtils.getVideoStream()!!,
        codec = mediaSoupDevice.rtpCapabilities()?.codecs?.first {
          it.mimeType.lowercase() == "video/vp8"
        },
        appData = mapOf(
          "peerId" to appData.peerId
        ),
      )
      if (cameraProducer != null) {
        DyteLogger.warn(
          "Mediasoup::producer::initialized",
          mapOf(
            "producer.kind" to "video",
            "producer.id" to cameraProducer!!.id
          )
        )
        callStatsClient.registerProducer(ProducerFacade(false, cameraProducer!!))
      }
    } else {
      DyteLogger.error("Mediasoup::producer::Send transport or local video track is null")
    }
  }

  /**
   * Mutes by disabling the track only; the producer stays open. Always returns true.
   */
  override suspend fun muteSelfAudio(): Boolean {
    DyteLogger.info("Mediasoup::muteSelf");

    this.callStatsClient.sendAudioToggleEvent(false)

    localAudioTrack?.enabled = false

    return true;
  }

  override suspend fun unmuteSelfAudio(): Boolean {
    DyteLogger.info("Mediasoup::unmuteSelf");

    // createMicProducer runs first, so unmuting can produce audio when no producer exists yet;
    // with an existing producer it just logs already_exists.
    this.createMicProducer()

    this.callStatsClient.sendAudioToggleEvent(true)

    localAudioTrack?.enabled = true

    return true;
  }

  /**
   * Closes the camera producer but keeps the closed reference, tells the mediasoup controller
   * about the closed video producer id when there is one, and drops the local track in every path.
   * Always returns true.
   */
  override suspend fun muteSelfVideo(): Boolean {
    DyteLogger.info("Mediasoup::muteSelfVideo")

    callStatsClient.sendVideoToggleEvent(false)

    if (cameraProducer == null) {
      localVideoTrack = null
      return true
    }
    cameraProducer!!.close()

    val videoProduceId = controllerContainer.mediaSoupController.getVideoProduceId()
    if (videoProduceId != null) {
      controllerContainer.mediaSoupController.onProducerClose(videoProduceId)
    }
    localVideoTrack = null

    return true
  }

  override suspend fun unmuteSelfVideo(): Boolean {
    DyteLogger.info("Mediasoup::unmuteSelfVideo");

    this.callStatsClient.sendVideoToggleEvent(true)

    // A new camera track is fetched when the stream was killed, no track exists, or the current
    // one has ended.
    if (onCameraStreamKilled || localVideoTrack == null || getReadyState(localVideoTrack!!) is MediaStreamTrackState.Ended) {
      localVideoTrack = mediaUtils.getVideoTrack()
    }

    localVideoTrack?.enabled = true;
    // Works after muteSelfVideo because createCameraProducer skips its guard when the old producer
    // is closed.
    createCameraProducer();

    controllerContainer.selfController.self._videoTrack = localVideoTrack

    return true;
  }

  /**
   * Tears down media in order: mute both, queue the consumer clear, dispose media, close and drop
   * both transports, drop producers and tracks, then stop call stats. The consumer clear is queued
   * behind pending consumer work, so it may finish after the rest. An exception at any step skips
   * the steps after it and is only logged.
   */
  override suspend fun leaveCall() {
    DyteLogger.info("Mediasoup::leaveCall");
    try {
      muteSelfAudio()
      muteSelfVideo()

      serialScope.launch {
        consumerMutex.withLock {
          consumers.clear()
          consumersToParticipants.clear()
        }
      }

      mediaUtils.dispose()

      receiveTransport?.close()
      sendTransport?.close()

      receiveTransport = null
      sendTransport = null

      cameraProducer = null
      micProducer = null

      localAudioTrack = null
      localVideoTrack = null

      callStatsClient.stopPingStats();
      callStatsClient.sendDisconnectEvent()
    } catch (err: Exception) {
      DyteLogger.error("Mediasoup::leaveCall::error", err);
    }
  }

  /**
   * First element is the audio track, second the video track; either is null once left or muted.
   */
  override val selfTrack: Pair<Any?, VideoStreamTrack?> get() {
    return Pair(localAudioTrack, localVideoTrack)
  }

  /**
   * Switches only while the video track is enabled; a disabled or missing track leaves the camera
   * as it is.
   */
  override fun switchCamera() {
    if (localVideoTrack?.enabled == true) {
      mediaUtils.switchCamera();
    }
  }

  override fun onCameraStreamKilled() {
    onCameraStreamKilled = true
  }

  /**
   * Collects the receive transport's events on serialScope. "connect" re-encodes the library DTLS
   * parameters into the outbound model as JSON for the controller. "connectionstatechanged"
   * forwards the state's toString, which is "null" when absent. "close" registers each current
   * consumer with call stats. Any other event name is ignored.
   */
  private fun handleReceiveTransport() {
    receiveTransport!!
      .observer
      .onEach { emit ->
        when (emit.name) {
          "connect" -> {
            DyteLogger.info("Mediasoup::recvTransport::connect");
            // The cast throws if the event lacks dtlsParameters or carries another type.
            val dtlsParameters = emit.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
            val fingerprints = ArrayList<Fingerprint>()
            dtlsParameters.fingerprints.forEach {
              fingerprints.add(
                Fingerprint(
                  algorithm = it.algorithm,
                  value = it.value
                )
              )
            }
            val localDtlsParameters = DtlsParameters(
              role = DtlsRole.value(dtlsParameters.role),
              fingerprints = fingerprints
            )
            controllerContainer.mediaSoupController.onReceiveTransportConnected(
              transportId = receiveTransport!!.id,
              dtlsParameters = Json.encodeToString<DtlsParameters>(localDtlsParameters)
            )
          }

          "connectionstatechanged" -> {
            DyteLogger.info(
              "Mediasoup::recvTransport::status_changed",
              mapOf("state" to emit.data?.get("state").toString())
            );
            controllerContainer.connectionController.onReceiveTransportStateChanged(
              emit.data?.get("state").toString()
            )
          }

          "close" -> {
            DyteLogger.info("Mediasoup::recvTransport::close");
            consumers.forEach {
              callStatsClient.registerConsumerListenerOnTransportClose(ConsumerFacade(false, it))
            }
          }
        }
      }
      .launchIn(serialScope)
  }

  /**
   * Collects the send transport's events on serialScope and, like handleReceiveTransport, handles
   * connect, state changes and close. On "produce" it converts the library's LocalRtpParameters
   * into the outbound ConsumerRtpParameters, asks the controller to create the producer, and hands
   * the returned id back through externalObserver.
   */
  private fun handleProduceTransport() {
    sendTransport!!
      .observer
      .onEach { emit ->
        var producerId: String? = null;
        when (emit.name) {
          "connect" -> {
            DyteLogger.info("Mediasoup::sendTransport::ice_state_connected");
            val dtlsParameters = emit.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
            val fingerprints = ArrayList<Fingerprint>()
            dtlsParameters.fingerprints.forEach {
              fingerprints.add(
                Fingerprint(
                  algorithm = it.algorithm,
                  value = it.value
                )
              )
            }
            val localDtlsParameters = DtlsParameters(
              role = DtlsRole.value(dtlsParameters.role),
              fingerprints = fingerprints
            )
            controllerContainer.mediaSoupController.onSendTransportConnected(
              transportId = sendTransport!!.id,
              dtlsParameters = Json.encodeToString<DtlsParameters>(localDtlsParameters)
            )
          }

          "produce" -> {
            DyteLogger.info("Mediasoup::sendTransport::onProduce");
            val rtpParameters = emit.data?.get("rtpParameters") as LocalRtpParameters
            val localCodecs = ArrayList<io.evbenor.core.socket.events.payloadmodel.outbound.Codec>();
            val localHeaderExtensions =
              ArrayList<io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension>();
            val localEncodings =
              ArrayList<Encodings>();
            val rtcp = Rtcp(
              cname = rtpParameters.rtcp?.cname,
              reducedSize = rtpParameters.rtcp?.reducedSize,
              mux = rtpParameters.rtcp?.mux
            )
            rtpParameters.codecs.forEach {
              val localRtcpFeedBack = it.rtcpFeedback.map {
                CodecRtcpFeedback(
                  type = it.type,
                  parameter = it.parameter
                )
              };
              // Audio codecs are always reported with 2 channels: an audio codec with numChannels
              // 1 is sent as channels 2, while a video codec keeps its own numChannels.
              val localKind = RTCRtpMediaType.value(it.kind);
              localCodecs.add(
                Codec(
                  kind = RTCRtpMediaType.value(it.kind),
                  mimeType = it.mimeType,
                  payloadType = it.payloadType,
                  clockRate = it.clockRate,
                  channels = if (localKind == "audio") 2 else it.numChannels,
                  rtcpFeedback = localRtcpFeedBack,
                  parameters = CodecParameters(
                    xGoogleStartBitrate = it.parameters["x-google-start-bitrate"] as Int?,
                    apt = it.parameters["apt"] as Int?,
                    profileId = it.parameters["profileId"] as Int?,
                    packetizationMode = it.parameters["packetization-mode"] as Int?,
                    levelAsymmetryAllowed = it.parameters["level-asymmetry-allowed"] as Int?,
                    profileLevelId = it.parameters["profile-level-id"] as String?
                  ),
                  preferredPayloadType = it.preferredPayloadType
                )
              )
            }
            rtpParameters.headerExtension.forEach {
              localHeaderExtensions.add(
                io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension(
                  uri = it.uri,
                  id = it.id,
                  encrypt = it.encrypted
                )
              )
            }
            rtpParameters.encodings?.forEach {
              localEncodings.add(
                Encodings(
                  ssrc = it.ssrc?.toInt()
                )
              )
            }
            val produceRtpParameters = ConsumerRtpParameters(
              codecs = localCodecs,
              headerExtensions = localHeaderExtensions,
              encodings = localEncodings,
              rtcp = rtcp,
              mid = rtpParameters.mid
            )
            // The kind string is the event's kind value lowercased. appData carries only the
            // peerId taken from the producer's appData map, whose cast throws if that entry is not
            // a Map.
            producerId = controllerContainer.mediaSoupController.onProduce(
              transportId = sendTransport!!.id,
              kind = emit.data?.get("kind").toString().lowercase(),
              rtpParameters = Json.encodeToString<ConsumerRtpParameters>(
                produceRtpParameters
              ),
              appData = Json.encodeToString(
                ConsumerAppData.serializer(),
                ConsumerAppData(
                  peerId = ((emit.data?.get("appData") as Map<*, *>)["peerId"].toString())
                )
              )
            )
          }

          "producerClose" -> {

          }

          "newproducer" -> {

          }

          "connectionstatechanged" -> {
            DyteLogger.info(
              "Mediasoup::sendTransport::status_changed",
              mapOf("status" to emit.data?.get("state").toString())
            );
            controllerContainer.connectionController.onSendTransportStateChanged(
              emit.data?.get("state").toString()
            )
          }

          "close" -> {
            DyteLogger.info("Mediasoup::sendTransport::onClose");
            micProducer?.let { producer ->
              callStatsClient.registerProducerListenerOnTransportClose(ProducerFacade(false, producer))
            }
            cameraProducer?.let { producer ->
              callStatsClient.registerProducerListenerOnTransportClose(ProducerFacade(false, producer))
            }
          }
        }
        // Hand the server-assigned producer id back to the transport
        producerId?.let {
          // Only sent when onProduce returned an id; for events other than "produce", producerId
          // stays null and nothing is emitted.
          sendTransport!!
            .externalObserver
            .emit(
              EmitData(
                "returnProduce",
                mapOf(
                  "producerId" to it
                )
              )
            )
        }
      }
      .launchIn(serialScope)
  }

  /**
   * Called before a reconnection. Once its clear has run, any close or resume for an old consumer
   * id logs not_found.
   */
  override fun handlePreReconnection() {
    // Only the bookkeeping is cleared here; the consumer objects themselves are not closed. As in
    // leaveCall, the clear is queued on serialScope under consumerMutex behind pending consumer work.
    serialScope.launch {
      consumerMutex.withLock {
        consumers.clear()
        consumersToParticipants.clear()
      }
    }
  }
}
