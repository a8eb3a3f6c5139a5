package io.evbenor.core.platform

import io.evbenor.core.controllers.Permission
import io.evbenor.core.controllers.PermissionType

internal interface IDytePlatformPermissionUtils {
    fun arePermissionsGranted(permissions: List<Permission>): Boolean

    /**
     * Returns true when the platform handles the request itself; the outcome then arrives through
     * exactly one of the callbacks. False leaves asking to askAudioPermissions and
     * askCameraPermissions.
     */
    fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    ): Boolean

    fun isPermissionGranted(permission: Permission): Boolean

    /**
     * These defaults send a one-item request through askPermissions and drop its Boolean result. A
     * platform whose askPermissions returns false has to override both, since the defaults only
     * route back to it.
     */
    fun askAudioPermissions(onPermissionGranted: () -> Unit, onPermissionDenied: () -> Unit) {
        askPermissions(listOf(Permission(PermissionType.MICROPHONE, false)), onPermissionGranted, onPermissionDenied)
    }

    fun askCameraPermissions(onPermissionGranted: () -> Unit, onPermissionDenied: () -> Unit) {
        askPermissions(listOf(Permission(PermissionType.CAMERA, false)), onPermissionGranted, onPermissionDenied)
    }
}
