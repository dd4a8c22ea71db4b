/*
 * Holds form-field attributes read by Gson from the "step" and "options" JSON keys; both are
 * nullable, so either key may be absent.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class FormFieldAttributesDTO (
    @SerializedName("step") val step: Double?,
    @SerializedName("options") val options: List<FormFieldOptionDTO>?,
)
