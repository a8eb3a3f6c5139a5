/*
 * Buffers log entries in memory and ships them in batches through the controller's API client,
 * tagged with meeting and device metadata. Nothing is recorded until init stores a controller.
 * Then a background loop on the controller's serialScope uploads up to 20 of the oldest entries
 * every 7000 ms. Each entry is appended by a coroutine launched on that same scope. Error-severity
 * logs and pushAllNow flush the whole buffer at once.
 */
package io.evbenor.core.observability

import defaults.BuildKonfig
import io.evbenor.core.controllers.Controller
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DyteLogger {
    private var controller: Controller? = null
    private var logs = mutableListOf<DyteLog>()
    private lateinit var meetingMetaData: MeetingMetaData
    private var logId = 0

    private suspend fun startTimerContinuous(tickInMillis: Long) {
        while (true) {
            processLogs()
            delay(tickInMillis)
        }
    }

    private suspend fun processLogs(shouldPushAll: Boolean = false) {
        // Takes from the head, so the oldest go first; with 45 buffered, one tick sends ids 0–19
        // and leaves 25.
        val logsToBeProcessed = logs.take(if (shouldPushAll) Int.MAX_VALUE else 20)
        if (logsToBeProcessed.isEmpty()) return

        try {
            controller?.apiClient?.uploadLogs(
                PostDyteLogs(
                    meetingMetadata = meetingMetaData,
                    logs = logsToBeProcessed.map { it.asMap() },
                    serviceName = "mobile-core",
                ),
            )
        } catch (_: Exception) {
            // A failed upload leaves the batch in the buffer, so the next tick or flush sends it
            // again.
            return
        }

        try {
            // Only the uploaded batch is removed; entries appended while the upload ran stay
            // queued.
            logs.removeAll(logsToBeProcessed)
        } catch (_: Exception) {
        }
    }

    internal fun init(controller: Controller) {
        this.controller = controller

        val platformUtils = controller.platformUtilsProvider.platformUtils
        val meta = controller.metaController
        // The metadata is assigned in the same coroutine before the loop starts, so the first
        // upload already has it.
        controller.serialScope.launch {
            meetingMetaData =
                MeetingMetaData(
                    peerId = meta.peerId,
                    roomName = meta.roomName,
                    organizationId = meta.orgId,
                    sdkVersion = BuildKonfig.sdkVersion,
                    isMobile = true,
                    deviceInfo = platformUtils.deviceInfo,
                    deviceModel = platformUtils.deviceModel,
                    deviceType = platformUtils.deviceType,
                    sdkType = platformUtils.sdkType,
                    batteryLevel = platformUtils.batteryLevel,
                    osVersion = platformUtils.osVersion,
                )

            startTimerContinuous(7000)
        }
    }

    fun info(
        message: String,
        attr: Map<String, String>? = null,
    ) = log(message, LogSeverity.info, attr)

    fun warn(
        message: String,
        attr: Map<String, String>? = null,
    ) = log(message, LogSeverity.warn, attr)

    fun error(
        message: String,
        attr: Map<String, String>? = null,
    ) = log(message, LogSeverity.error, attr)

    /**
     * The exception's message may be null, which is why log accepts nullable attribute values.
     */
    fun error(
        message: String,
        e: Exception,
    ) = log(
        message,
        LogSeverity.error,
        mapOf(
            "error.message" to e.message,
            "error.stack" to e.stackTraceToString(),
            "error.isException" to "true",
        ),
    )

    fun debug(
        message: String,
        attr: Map<String, String>? = null,
    ) = log(message, LogSeverity.debug, attr)

    @Synchronized
    private fun log(
        message: String,
        severity: LogSeverity,
        attr: Map<String, String?>? = null,
    ) {
        // Before init, controller is null and the message is dropped, not queued.
        controller?.let {
            it.serialScope.launch {
                logs.add(
                    DyteLog(
                        id = logId,
                        message,
                        loggedAt = it.platformUtilsProvider.platformUtils.getUtcTimeNow(),
                        severity,
                        attr,
                    ),
                )
                // Ids run 0, 1, 2… in append order across all severities.
                logId++

                if (severity == LogSeverity.error) {
                    // Any error flushes every buffered entry, not just the 20-entry tick batch.
                    pushAllNow()
                }
            }
        }
    }

    fun pushAllNow() {
        controller
            ?.serialScope
            ?.launch { processLogs(shouldPushAll = true) }
    }

    fun setPostInitInfo(
        organizationId: String,
        roomName: String,
    ) {
        controller?.serialScope?.launch {
            // copy keeps the device and SDK fields captured in init and replaces only these two.
            meetingMetaData =
                meetingMetaData.copy(
                    roomName = roomName,
                    organizationId = organizationId,
                )
        }
    }
}
