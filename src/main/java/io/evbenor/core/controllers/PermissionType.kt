/*
 * Lists the permission kinds a caller can request, each with a short display label.
 */
package io.evbenor.core.controllers

enum class PermissionType (val displayName: String) {
    CAMERA("Camera"),
    MICROPHONE("Mic"),
    STORAGE("Storage")
}
