package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

/**
 * Defaults give a continuous slider from 0 to 100 that starts at 0.
 */
data class RangeSliderData(
    val min: Float = 0f,
    val max: Float = 100f,
    val value: Float = 0f,
    val step: Float? = null, // Controls slider increments
    val onValueChanged: (Float) -> Unit = {}
) {
    // Accessibility ID built from the range parameters
    val accessibilityId: String
        get() = "range_slider_${min.toInt()}_${max.toInt()}_${value.toInt()}"
}
