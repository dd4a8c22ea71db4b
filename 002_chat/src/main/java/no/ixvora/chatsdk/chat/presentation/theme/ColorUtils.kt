package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object ColorUtils {
    /**
     * Determines if a color is considered "bright" based on its luminance (threshold 0.179)
     */
    fun isColorBright(color: Color): Boolean {
        // Compose luminance() is relative luminance from 0 to 1. At 0.179 the WCAG contrast
        // against black equals the contrast against white: (0.179+0.05)/0.05 ≈ 1.05/(0.179+0.05) ≈
        // 4.58. So above it, dark text wins.
        return color.luminance() > 0.179
    }

    /**
     * Calculates the appropriate text color (light or dark) for readability on a given background
     * @param backgroundColor The background color to analyze
     * @param lightColor The color to use for text on dark backgrounds (default: White)
     * @param darkColor The color to use for text on bright backgrounds (default: Black)
     */
    fun readableTextColor(
        backgroundColor: Color,
        lightColor: Color = Color.White,
        darkColor: Color = Color.Black
    ): Color {
        return if (isColorBright(backgroundColor)) darkColor else lightColor
    }

    /**
     * Calculates the appropriate event message text color based on conversation background
     */
    fun eventMessageTextColor(conversationBackground: Color): Color {
        return readableTextColor(conversationBackground)
    }

    /**
     * Calculates the appropriate shadow color (black or white) for a given background
     * Used for text shadows to ensure visibility
     */
    fun readableShadowColor(backgroundColor: Color): Color {
        return if (isColorBright(backgroundColor)) Color.Black else Color.White
    }

    /**
     * Calculates relative luminance according to the WCAG formula
     */
    fun calculateLuminance(color: Color): Double {
        // Linearizes each sRGB channel (0 to 1) with the WCAG cutoff of 0.03928. Alpha is ignored.
        val r = if (color.red <= 0.03928) {
            color.red / 12.92
        } else {
            ((color.red + 0.055) / 1.055).pow(2.4)
        }

        val g = if (color.green <= 0.03928) {
            color.green / 12.92
        } else {
            ((color.green + 0.055) / 1.055).pow(2.4)
        }

        val b = if (color.blue <= 0.03928) {
            color.blue / 12.92
        } else {
            ((color.blue + 0.055) / 1.055).pow(2.4)
        }

        // The weights sum to 1, so white gives 1.0 and black gives 0.0.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /**
     * Calculates contrast ratio between two colors according to WCAG
     * Returns a value between 1:1 and 21:1
     */
    fun calculateContrastRatio(color1: Color, color2: Color): Double {
        val luminance1 = calculateLuminance(color1)
        val luminance2 = calculateLuminance(color2)

        val lighter = max(luminance1, luminance2)
        val darker = min(luminance1, luminance2)

        // The 0.05 offset keeps the divisor non-zero. Argument order does not matter. White
        // against black gives 1.05/0.05 = 21.
        return (lighter + 0.05) / (darker + 0.05)
    }

    /**
     * Checks if two colors have sufficient contrast for accessibility
     * @param minimumRatio The minimum contrast ratio required (default 4.5)
     */
    fun hasSufficientContrast(
        color1: Color,
        color2: Color,
        minimumRatio: Double = 4.5
    ): Boolean {
        // The boundary is inclusive, so a ratio of exactly 4.5 passes.
        return calculateContrastRatio(color1, color2) >= minimumRatio
    }

    /**
     * Mixes a base color with a very subtle shade to create a micro variation
     *
     * @param baseColor The original color to vary
     * @param amount The amount of variation (0.0 to 1.0, default 0.08 for subtle effect)
     * @return The mixed color with micro variation
     */
    fun generateSubtleShade(baseColor: Color, amount: Float = 0.08f): Color {
        // Determine if we should lighten or darken based on current brightness
        val shouldLighten = !isColorBright(baseColor)

        // Lightening moves each channel toward 1 by the fraction amount, e.g. 0.2 → 0.2 + 0.8×0.08
        // = 0.264. Darkening scales toward 0, e.g. 0.9 → 0.828. Alpha is kept. coerceIn bounds
        // channels when amount falls outside 0 to 1.
        return if (shouldLighten) {
            baseColor.copy(
                red = (baseColor.red + (1.0f - baseColor.red) * amount).coerceIn(0f, 1f),
                green = (baseColor.green + (1.0f - baseColor.green) * amount).coerceIn(0f, 1f),
                blue = (baseColor.blue + (1.0f - baseColor.blue) * amount).coerceIn(0f, 1f)
            )
        } else {
            // Darken for bright colors
            baseColor.copy(
                red = (baseColor.red * (1.0f - amount)).coerceIn(0f, 1f),
                green = (baseColor.green * (1.0f - amount)).coerceIn(0f, 1f),
                blue = (baseColor.blue * (1.0f - amount)).coerceIn(0f, 1f)
            )
        }
    }
}
