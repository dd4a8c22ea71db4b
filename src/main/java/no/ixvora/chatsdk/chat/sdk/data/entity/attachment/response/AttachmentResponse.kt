/*
 * Attachment record as returned by the server, readable by both Gson and kotlinx.serialization;
 * each snake_case key carries both annotations so that either library maps it to the same
 * property.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachmentResponse(
    val name: String,
    val type: String,
    val status: String,
    val sender: String,
    @SerializedName("storage_path") @SerialName("storage_path") val storagePath: String,
    val created: String,
    @SerializedName("size_kb") @SerialName("size_kb") val sizeKb: String,
    val url: String?,
    val id: String,
    @SerializedName("upload_url") @SerialName("upload_url") val uploadUrl: String
)
