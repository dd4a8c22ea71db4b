/*
 * Holds a slider's range, step and start value from serialized fields, and renders numbers with an
 * optional prefix or suffix text.
 */
package no.ixvora.chatsdk.chat.domain.entites

import kotlin.math.floor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class SliderDetails(
    @SerialName("id") val id: String? = null,
    @SerialName("from_value") val fromValue: Double = 0.0,
    @SerialName("to_value") val toValue: Double = 100.0,
    @SerialName("value") val value: Double = 0.0,
    @SerialName("step_value") val stepValue: Double = 1.0,
    @SerialName("affix") val affix: String? = null,
    @SerialName("affix_value") val affixValue: String? = null,
) {
    /**
     * A null or non-PREFIX affix gives false, so the text goes after the number.
     */
    public fun isPrefix(): Boolean = affix.equals("PREFIX", ignoreCase = true)

    public fun format(number: Double): String {
        val affixValueString =  affixValue ?: ""
        val numberString = wireValue(number)
        return if (isPrefix()) "$affixValueString$numberString" else "$numberString$affixValueString"
    }

    /**
     * Trims the decimal only when step and number are both whole: step 1.0 with 5.0 gives "5", but
     * step 0.5 gives "5.0".
     */
    public fun wireValue(number: Double): String =
        if (stepValue == floor(stepValue) && number == floor(number)) {
            number.toLong().toString()
        } else {
            number.toString()
        }
}
