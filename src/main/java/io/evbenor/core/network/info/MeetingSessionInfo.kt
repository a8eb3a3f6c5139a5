/*
 * Holds a meeting's title plus an optional room node link and hive flag.
 */
package io.evbenor.core.network.info

data class MeetingSessionInfo(val title: String, val roomNodeLink: String? = null, val useHive: Boolean? = false)
