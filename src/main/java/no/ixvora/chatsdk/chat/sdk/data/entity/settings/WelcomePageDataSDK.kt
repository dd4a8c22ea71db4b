/*
 * Welcome page settings read by Gson. Every field is nullable, and a key absent from the JSON
 * leaves its field null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class WelcomePageDataSDK(
    val image: String?,
    val type: String?,
    val header: Map<String, String>?,
    val text: Map<String, String>?,
    @SerializedName("start_button")
    val startButton: Map<String, String>?
)
