/*
 * Holds optional per-field settings: a numeric step, choice options and a file count limit.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class FormFieldAttributesDTO(
    @SerializedName("step") val step: Double?,
    @SerializedName("options") val options: List<FormFieldOptionDTO>?,
    @SerializedName("max_files") val maxFiles: Int? = null
)
