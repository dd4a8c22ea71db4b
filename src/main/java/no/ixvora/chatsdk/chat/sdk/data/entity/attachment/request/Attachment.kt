/*
 * Describes one attachment in a Gson request body; status and sender default to fixed strings
 * unless the caller passes others.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

data class Attachment(
    @SerializedName("sizeKb")
    val sizeKb: Double,

    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("status")
    val status: String = "PROCESSING",

    @SerializedName("sender")
    val sender: String = "USER",

    @SerializedName("temporary_id")
    val temporaryId: String
)
