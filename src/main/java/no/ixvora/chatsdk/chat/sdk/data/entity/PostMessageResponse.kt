/*
 * Gson model of the reply to posting a message, carrying chat ID, creation time and token.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class PostMessageResponse(
    @SerializedName("chat_id")
    val chatId: String?,

    @SerializedName("created")
    val created: String?,

    @SerializedName("token")
    val token: String = ""
)
