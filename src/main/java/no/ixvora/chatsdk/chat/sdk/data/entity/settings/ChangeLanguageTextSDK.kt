/*
 * Holds the change-language text per language key; as a plain class, it has no data-class
 * equality, copy or toString.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

class ChangeLanguageTextSDK(
    @SerializedName("en")
    val en: String?,
    @SerializedName("nb")
    val nb: String?,
    @SerializedName("nn")
    val nn: String?,
    @SerializedName("sv")
    val sv: String?
)
