package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Nothing reads the control bar elements, so no keys are kept.
 */
@Serializable
class UserPresetControlBarThemeElements
