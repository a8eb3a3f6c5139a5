/*
 * Lists meeting kinds; parsing needs an exact constant name, else throws.
 */
package io.evbenor.core.models

enum class DyteMeetingType {
    GROUP_CALL,
    WEBINAR,
    LIVESTREAM;

    companion object {
        fun fromViewTypeString(viewType: String): DyteMeetingType {
            return valueOf(viewType)
        }
    }
}
