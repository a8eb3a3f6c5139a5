/*
 * Device permissions: the current list, a check per type, and a request for audio and video whose
 * result comes either as a suspended Boolean or through two callbacks.
 */
package io.evbenor.core.controllers

internal interface IPermissionController {
    val permissions: List<Permission>
    fun isPermissionGranted(permissionType: PermissionType): Boolean
    suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean
    suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    )
}
