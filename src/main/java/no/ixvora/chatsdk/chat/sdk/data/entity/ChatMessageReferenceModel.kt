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

/**
 * One sample reference, for trying the superscript references on a message without a server.
 */
internal val dummyMessageReferences = listOf(ChatMessageReferenceModel(url = "https://example.com", offset = 0, _id = "dummy-reference"))
