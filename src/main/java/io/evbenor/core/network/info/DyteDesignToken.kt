/*
 * Produces the border and colour settings a UI theme needs. For the v1 API it builds the same
 * constants on every call. For v2 it passes the preset's own design-token enums and colour object
 * through unchanged.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.BorderRadiusType
import io.evbenor.core.network.models.BorderWidthType
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetDesignColors

data class DyteDesignToken(
    val borderRadius: BorderRadiusType,
    val borderWidth: BorderWidthType,
    val colors: UserPresetDesignColors
) {
    companion object {
        fun getDesignTokenFromV1(
            userPresetData: UserPresetDataWrapper
        ): DyteDesignToken {
            val borderRadius = BorderRadiusType.ROUNDED
            val borderWidth = BorderWidthType.THIN

            // Shade keys are strings, not numbers, and this map holds five brand shades, keyed 300
            // to 700.
            val brand: Map<String, String> = mapOf(
                "300" to "#497CFD",
                "400" to "#356EFD",
                "500" to "#2160FD",
                "600" to "#0D51FD",
                "700" to "#0246FD"
            )

            // This neutral scale, keyed 600 to 1000, fills the background field below rather than
            // a single colour.
            val neutral = mapOf(
                "600" to "#666666",
                "700" to "#4C4C4C",
                "800" to "#333333",
                "900" to "#1A1A1A",
                "1000" to "#080808"
            )

            val success = "#62A504"
            val danger = "#1A1A1A"
            val warning = "#FFCD07"
            // Eight-digit values carry alpha first here, e.g. "#FFFFFFFF" is fully opaque.
            val videoBackground = "#FFFFFFFF"

            // Text and textOnBrand share one fixed value, while brand and background take whole
            // shade maps.
            val designColors = UserPresetDesignColors(
                brand = brand,
                background = neutral,
                text = "#FFFFFF",
                textOnBrand = "#FFFFFF",
                videoBg = videoBackground,
                success = success,
                danger = danger,
                warning = warning
            )

            return DyteDesignToken(borderRadius, borderWidth, designColors)
        }

        fun getDesignTokenFromV2(
            participantPreset: ParticipantPreset
        ): DyteDesignToken {
            // These values are read with no fallbacks, so the v2 preset's design tokens alone
            // decide the result.
            val borderRadius = participantPreset.ui.designTokens.borderRadius
            val borderWidth = participantPreset.ui.designTokens.borderWidth
            val colors = participantPreset.ui.designTokens.colors
            return DyteDesignToken(borderRadius, borderWidth, colors)
        }
    }
}
