/*
 * Holds a form field's optional numeric bounds, length limit and pattern text, mapped from
 * snake_case JSON keys by Gson.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class FormFieldValidatorDTO(@SerializedName("minimum") val minimum: Int?,
                                 @SerializedName("maximum") val maximum: Int?,
                                 @SerializedName("max_length") val maxLength: Int?,
                                 @SerializedName("pattern") val pattern: String?)
