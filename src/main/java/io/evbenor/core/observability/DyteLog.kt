/*
 * Serializable log record that flattens into one string map of its fields and optional attributes.
 */
package io.evbenor.core.observability

import kotlinx.serialization.Serializable

@Serializable
data class DyteLog(
  val id: Int,
  val message: String,
  val loggedAt: String,
  val level: LogSeverity,
  val attrs: Map<String, String?>?,
) {

  /**
   * Attrs are merged last, so an attr keyed "level" replaces the built-in value; null attrs add
   * nothing.
   */
  fun asMap(): Map<String, String?> {
    return mapOf(
      "id" to id.toString(),
      "message" to message,
      "loggedAt" to loggedAt,
      "level" to level.name,
    ) + (attrs ?: mapOf())
  }
}
