/*
 * Serializable class with no properties, so an instance encodes with no fields.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
class UserPresetPluginConfig
