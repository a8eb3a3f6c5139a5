/*
 * Holds a meeting's audio and video defaults and the flags that override them.
 */
package io.evbenor.core.controllers

data class MeetingConfig(
  val enableAudio: Boolean,
  val enableVideo: Boolean,
  var invalidateDefaultVideoSetting: Boolean,
  var invalidateDefaultAudioSetting: Boolean
)
