/*
 * Language entry that Gson maps from the code, name and active keys, each nullable.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class LanguagesDataSDK (
        @SerializedName("code")
        var code: String?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("active")
        var active: Boolean?
)
