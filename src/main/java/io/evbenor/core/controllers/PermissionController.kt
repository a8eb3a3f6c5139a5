/*
 * Requests camera and microphone access through the platform permission utilities and reports a
 * single grant or denial to the caller. The suspend askPermissions overloads wrap the
 * callback-based private routine in a coroutine that resumes when a grant or denial callback
 * fires. The private routine rebuilds the shared permission list, then first offers that list to
 * the platform's batch request. Only when that request returns false does it ask for audio and
 * camera separately and combine the two answers. The isNotified flag and the permission list are
 * shared state that each request resets.
 */
package io.evbenor.core.controllers

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class PermissionController(
  controller: IControllerContainer,
) :
        BaseController(controller),
        IPermissionController {

    /**
     * Returns a copy, so callers cannot change the list that each request rebuilds.
     */
    override val permissions: List<Permission>
        get() = _permissions.toList()
    private val _permissions = mutableListOf<Permission>()

    override fun init() {
        super.init()
    }

    private var isNotified = false

    /**
     * Checks a single kind by building a throwaway Permission with isGranted false; the platform
     * utility supplies the real answer.
     */
    override fun isPermissionGranted(permissionType: PermissionType): Boolean {
        return controllerContainer.platformUtilsProvider.permissionUtils.isPermissionGranted(
                Permission(
                        type = permissionType, isGranted = false
                )
        )
    }

    override suspend fun askPermissions(
            audioEnabled: Boolean,
            videoEnabled: Boolean
    ): Boolean {
        // Suspends until the routine calls one of its callbacks, then resumes with true on grant
        // or false on denial. If neither callback ever fires, the caller stays suspended.
        return suspendCoroutine { continuation ->
            _askPermissions(audioEnabled,
                            videoEnabled,
                            { continuation.resume(true) },
                            { continuation.resume(false) })
        }
    }

    override suspend fun askPermissions(
            audioEnabled: Boolean,
            videoEnabled: Boolean,
            onPermissionGranted: () -> Unit,
            onPermissionDenied: () -> Unit
    ) {
        // Runs the caller's callback before resuming with Unit, so that callback's work finishes
        // before the suspended caller continues.
        return suspendCoroutine { continuation ->
            _askPermissions(audioEnabled,
                    videoEnabled,
                    {
                        onPermissionGranted()
                        continuation.resume(Unit)
                    },
                    {
                        onPermissionDenied()
                        continuation.resume(Unit)
                    })
        }
    }

    private fun _askPermissions(
            audioEnabled: Boolean,
            videoEnabled: Boolean,
            onPermissionGranted: () -> Unit,
            onPermissionDenied: () -> Unit
    ) {
        // Reset on each request so the batch callbacks below report at most once for this request.
        isNotified = false

        // Ask for required permissions
        val permissionsToAsk = mutableListOf<PermissionType>()
        // Camera is added before microphone; with both flags false the list stays empty.
        if (videoEnabled) {
            permissionsToAsk.add(PermissionType.CAMERA)
        }
        if (audioEnabled) {
            permissionsToAsk.add(PermissionType.MICROPHONE)
        }

        // Replaces the contents rather than appending, so permissions reflects only the latest
        // request, with each entry starting as not granted.
        _permissions.clear()
        permissionsToAsk.forEach {
            _permissions.add(Permission(it, false))
        }

        // The batch request receives the shared list itself. Its callbacks are guarded by
        // isNotified, so repeated platform callbacks still reach the caller only once.
        val isHandled = controllerContainer.platformUtilsProvider.permissionUtils.askPermissions(
                _permissions,
                {
                    if (!isNotified) {
                        onPermissionGranted()
                        isNotified = true
                    }
                },
                {
                    if (!isNotified) {
                        onPermissionDenied()
                        isNotified = true
                    }
                })

        // If the platform have handled the permissions then isHandled is true, otherwise false
        if (!isHandled) {
            // Null means the answer for that kind has not arrived yet.
            var audioPermissionGranted: Boolean? = null
            var videoPermissionGranted: Boolean? = null

            // Reports only once every requested answer is known. For example, with audio and video
            // both enabled, an audio grant that arrives first finds video still null and does
            // nothing. The later video reply then decides the result, which is a grant only if
            // both answers are true.
            fun callPermissions() {
                if (audioEnabled) {
                    if (videoEnabled) {
                        audioPermissionGranted?.let {
                            videoPermissionGranted?.let {
                                if (audioPermissionGranted == true && videoPermissionGranted == true) {
                                    onPermissionGranted()
                                } else {
                                    onPermissionDenied()
                                }
                            }
                        }
                    } else {
                        audioPermissionGranted?.let {
                            if (it) {
                                onPermissionGranted()
                            } else {
                                onPermissionDenied()
                            }
                        }
                    }
                } else {
                    if (videoEnabled) {
                        videoPermissionGranted?.let {
                            if (it) {
                                onPermissionGranted()
                            } else {
                                onPermissionDenied()
                            }
                        }
                    } else {
                        onPermissionDenied()
                    }
                }
            }

            // With nothing enabled, no platform prompt is shown and the caller is told denied at
            // once.
            if (!audioEnabled && !videoEnabled) {
                callPermissions()
            } else {
                // Both requests may be started one after the other, and their answers can arrive
                // in either order, because callPermissions waits until it has both.
                if (audioEnabled) {
                    controllerContainer.platformUtilsProvider.permissionUtils.askAudioPermissions(
                            {
                                audioPermissionGranted = true
                                callPermissions()
                            },
                            {
                                audioPermissionGranted = false
                                callPermissions()
                            })
                }
                if (videoEnabled) {
                    controllerContainer.platformUtilsProvider.permissionUtils.askCameraPermissions(
                            {
                                videoPermissionGranted = true
                                callPermissions()
                            },
                            {
                                videoPermissionGranted = false
                                callPermissions()
                            })
                }
            }
        }
    }
}
