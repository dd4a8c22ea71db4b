/*
 * Holds delete text for four language codes. Its properties are var, so they can be changed after
 * Gson builds it.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class DeleteTextSDK (
    @SerializedName("en")
    var en: String?,
    @SerializedName("nb")
    var nb: String?,
    @SerializedName("nn")
    var nn: String?,
    @SerializedName("sv")
    var sv: String?
)
