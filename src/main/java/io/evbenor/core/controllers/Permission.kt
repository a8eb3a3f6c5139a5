/*
 * Holds one permission kind and whether it is granted; the flag is mutable.
 */
package io.evbenor.core.controllers

internal data class Permission(
        val type: PermissionType,
        var isGranted: Boolean,
)
