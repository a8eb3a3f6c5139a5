/*
 * Lists the three states a media permission can be in.
 */
package io.evbenor.core.models

enum class DyteMediaPermission {
    ALLOWED,
    NOT_ALLOWED,
    CAN_REQUEST
}
