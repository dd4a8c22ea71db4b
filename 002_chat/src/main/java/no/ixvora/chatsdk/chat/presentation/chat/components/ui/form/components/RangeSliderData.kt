package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

/**
 * Configuration for the range slider component.
 *
 * @property min The starting value of the slider's range
 * @property max The ending value of the slider's range
 * @property value The current value of the slider
 * @property step The increment step for discrete slider values (null for continuous)
 * @property onValueChanged Callback triggered when the slider value changes
 * @property stateKey A key to force recreation of slider state when data changes
 * @property valueFormatter A function to format the value for display (defaults to showing the value as a whole number)
 */
data class RangeSliderData(
    val min: Float = 0.0F,
    val max: Float = 100.0F,
    val value: Float = 0.0F,
    val step: Float? = null,
    val onValueChanged: (Float) -> Unit = {},
    val stateKey: Any? = null,
    val valueFormatter: ((Float) -> String)? = null
) {
    /**
     * Format the value for display using the provided formatter or default number formatting
     */
    fun formatValue(number: Float): String {
        // Without a formatter, toInt truncates toward zero, so 49.9 shows "49".
        return valueFormatter?.invoke(number) ?: number.toInt().toString()
    }

    // For min 0, max 100 and value 25 this gives "range_slider_0_100_25". Fractions are truncated,
    // so 0.5 and 0.9 give the same id.
    val accessibilityId: String
        get() = "range_slider_${min.toInt()}_${max.toInt()}_${value.toInt()}"
}
