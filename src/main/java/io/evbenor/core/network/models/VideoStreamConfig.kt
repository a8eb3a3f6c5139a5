/*
 * Serializable pair of integers, one under the key mobile and one under desktop.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoStreamConfig(val mobile: Int, val desktop: Int)
