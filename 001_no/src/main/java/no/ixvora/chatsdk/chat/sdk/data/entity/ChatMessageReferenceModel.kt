package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Maps the JSON keys url, offset and _id.
 */
data class ChatMessageReferenceModel(
    @SerializedName("url")
    val url: String,

    @SerializedName("offset")
    val offset: Int,

    @SerializedName("_id")
    val _id: String,
)
