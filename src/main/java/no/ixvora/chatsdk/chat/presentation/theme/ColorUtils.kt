package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object ColorUtils {

    /**
     * Determines if a color is bright based on its luminance.
     */
    fun isColorBright(color: Color): Boolean {
        // Relative luminance is in 0..1, and 0.5 splits light from dark.
        return color.luminance() > 0.5f
    }

    /**
     * Returns a readable text color (light or dark) based on the provided background color.
     */
    fun readableTextColor(
        backgroundColor: Color,
        lightColor: Color = Color.White,
        darkColor: Color = Color.Black
    ): Color {
        return if (isColorBright(backgroundColor)) darkColor else lightColor
    }

    /**
     * Returns a subtle shadow color (black or white) based on background brightness.
     */
    fun readableShadowColor(backgroundColor: Color): Color {
        return if (isColorBright(backgroundColor)) Color.Black else Color.White
    }

    /**
     * Calculates the luminance of a color (double precision for accuracy).
     */
    fun calculateLuminance(color: Color): Double {
        // sRGB channels (0..1) are linearised before weighting. For example, 0.5 becomes
        // ((0.555)/1.055)^2.4 ≈ 0.214.
        val r = if (color.red <= 0.03928) color.red / 12.92 else ((color.red + 0.055) / 1.055).pow(2.4)
        val g = if (color.green <= 0.03928) color.green / 12.92 else ((color.green + 0.055) / 1.055).pow(2.4)
        val b = if (color.blue <= 0.03928) color.blue / 12.92 else ((color.blue + 0.055) / 1.055).pow(2.4)
        // The weights sum to 1, so white gives 1.0 and black gives 0.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /**
     * Calculates the contrast ratio between two colors using WCAG formula.
     */
    fun calculateContrastRatio(color1: Color, color2: Color): Double {
        val luminance1 = calculateLuminance(color1)
        val luminance2 = calculateLuminance(color2)
        val lighter = max(luminance1, luminance2)
        val darker = min(luminance1, luminance2)
        // The +0.05 keeps black from dividing by zero. White against black gives 1.05/0.05 = 21,
        // and identical colours give 1.
        return (lighter + 0.05) / (darker + 0.05)
    }

    /**
     * Checks if two colors have sufficient contrast according to WCAG guidelines.
     * Default is 4.5:1 (WCAG AA for normal text), can be increased to 7.0 (WCAG AAA)
     * for stricter accessibility.
     */
    fun hasSufficientContrast(color1: Color, color2: Color, minimumRatio: Double = 4.5): Boolean {
        return calculateContrastRatio(color1, color2) >= minimumRatio
    }

    /**
     * Generates a subtle shade of a base color by adjusting brightness.
     *
     * @param baseColor The original color to derive the shade from.
     * @param amount A value between 0 and 1 indicating how dark/light the result should be.
     *               Positive values will create a darker or lighter shade depending on brightness.
     */
    fun generateSubtleShade(baseColor: Color, amount: Float = 0.08f): Color {
        // Bright colours are scaled toward black: with amount 0.08, a channel of 0.9 becomes
        // 0.828. Alpha is kept by copy.
        return if (isColorBright(baseColor)) {
            baseColor.copy(
                red = (baseColor.red * (1f - amount)).coerceIn(0f, 1f),
                green = (baseColor.green * (1f - amount)).coerceIn(0f, 1f),
                blue = (baseColor.blue * (1f - amount)).coerceIn(0f, 1f)
            )
        } else {
            // Dark colours move toward white: a channel of 0.2 becomes 0.2 + 0.8 × 0.08 = 0.264.
            // coerceIn clamps out-of-range amounts.
            baseColor.copy(
                red = (baseColor.red + (1f - baseColor.red) * amount).coerceIn(0f, 1f),
                green = (baseColor.green + (1f - baseColor.green) * amount).coerceIn(0f, 1f),
                blue = (baseColor.blue + (1f - baseColor.blue) * amount).coerceIn(0f, 1f)
            )
        }
    }
}
