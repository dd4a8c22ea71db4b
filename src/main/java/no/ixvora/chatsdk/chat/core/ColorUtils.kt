package no.ixvora.chatsdk.chat.core

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Provides accessibility-compliant color utilities
 */
object ColorUtils {
    
    /**
     * Calculate the contrast ratio between two colors
     * @param color1 First color (RGB)
     * @param color2 Second color (RGB) 
     * @return Contrast ratio (1-21)
     */
    fun calculateContrastRatio(color1: Int, color2: Int): Double {
        val luminance1 = calculateLuminance(color1)
        val luminance2 = calculateLuminance(color2)
        val lighter = max(luminance1, luminance2)
        val darker = min(luminance1, luminance2)
        // The 0.05 offset keeps the ratio finite for black. Black on white gives (1 + 0.05) / (0 +
        // 0.05) = 21, and two equal colours give 1.
        return (lighter + 0.05) / (darker + 0.05)
    }
    
    /**
     * Calculate the relative luminance of a color
     * @param color RGB color value
     * @return Relative luminance (0-1)
     */
    fun calculateLuminance(color: Int): Double {
        val red = Color.red(color) / 255.0
        val green = Color.green(color) / 255.0
        val blue = Color.blue(color) / 255.0
        
        fun adjust(colorChannel: Double): Double {
            // sRGB linearisation: channels at or below 0.03928 are scaled linearly, and those
            // above follow the 2.4 power curve.
            return if (colorChannel <= 0.03928) {
                colorChannel / 12.92
            } else {
                ((colorChannel + 0.055) / 1.055).pow(2.4)
            }
        }
        
        // Green weighs most. Pure white sums to 0.2126 + 0.7152 + 0.0722 = 1.0.
        return 0.2126 * adjust(red) + 0.7152 * adjust(green) + 0.0722 * adjust(blue)
    }
    
    /**
     * Get a readable color combination that meets WCAG AA standards
     * Adjusts the text color if necessary to ensure proper contrast
     * @param textColor Original text color
     * @param backgroundColor Background color
     * @return Adjusted text color that meets accessibility standards
     */
    fun getReadableTextColor(textColor: Int, backgroundColor: Int): Int {
        val contrast = calculateContrastRatio(textColor, backgroundColor)
        
        // WCAG AA requires a contrast ratio of at least 4.5:1 for normal text
        if (contrast >= 4.5) {
            return textColor
        }
        
        // If contrast is insufficient, adjust the color to black or white depending on background luminance
        val backgroundLuminance = calculateLuminance(backgroundColor)
        
        // The fallback is whichever of black or white gives the higher contrast ratio against the
        // background. A tie gets black.
        return if ((backgroundLuminance + 0.05) / 0.05 >= 1.05 / (backgroundLuminance + 0.05)) {
            // Light background - use black text
            Color.BLACK
        } else {
            // Dark background - use white text
            Color.WHITE
        }
    }
}
