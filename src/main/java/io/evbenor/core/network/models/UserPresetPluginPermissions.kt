/*
 * Holds a user preset's plugin permission flags and optional config, mapped to snake_case JSON
 * keys through kotlinx.serialization.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON lacking any key still decodes, leaving null distinct
 * from an explicit false.
 */
@Serializable
data class UserPresetPluginPermissions(
  @SerialName("can_close")
  val canClose: Boolean? = null,
  @SerialName("can_start")
  val canStart: Boolean? = null,
  @SerialName("can_edit_acl")
  val canEditAcl: Boolean? = null,
  @SerialName("config")
  val config: UserPresetPluginConfig? = null,
)
