/*
 * Holds bot placeholder text for each language code, each field mapped by Gson from the matching
 * JSON key and null when that key is absent.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BotPlaceholder(
    @SerializedName("en")
    val en: String?,
    @SerializedName("nb")
    val nb: String?,
    @SerializedName("nn")
    val nn: String?,
    @SerializedName("sv")
    val sv: String?
)
