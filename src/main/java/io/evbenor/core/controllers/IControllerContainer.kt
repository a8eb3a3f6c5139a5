/*
 * Acts as a single registry that exposes every controller alongside shared services: the API
 * client, socket service and parser, platform and SFU utilities, and the tracer. Controllers such
 * as HostController receive this container and reach one another through it rather than holding
 * direct references.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.IApiClient
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.IDyteSFUUtils
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SocketService

internal interface IControllerContainer {
    val chatController: IChatController
    val participantController: IParticipantController
    val pollsController: IPollController
    val metaController: IMetaController
    val selfController: ISelfController
    val roomNodeController: IRoomNodeController
    /**
     * HostController reads permissions.host from this controller on every moderation call, so its
     * flags decide which host actions are allowed.
     */
    val presetController: IPresetController
    /**
     * Typed as IHostController, so other code reaches HostController only through that interface.
     */
    val hostController: IHostController
    val apiClient: IApiClient
    val socketService: SocketService
    val socketController: ISocketController
    val socketMessageResponseParser: ISocketMessageResponseParser
    val platformUtilsProvider: IDytePlatformUtilsProvider
    val recordingController: IRecordingController
    val eventController: IEventController
    val connectionController: IConnectionController
    val permissionController: IPermissionController
    val mediaSoupController: IMediaSoupController
    val liveStreamController: ILiveStreamController
    val waitlistController: IWaitlistController
    val sfuUtils: IDyteSFUUtils
    val tracer: IDyteTracer
    /**
     * This property uses a concrete class from io.evbenor.core.plugins, unlike the interface-typed
     * members around it.
     */
    val pluginsController: io.evbenor.core.plugins.PluginsController
    val stageController: IStageController
}
