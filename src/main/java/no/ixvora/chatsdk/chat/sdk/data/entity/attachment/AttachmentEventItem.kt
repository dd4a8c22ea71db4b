/*
 * Describes one attachment record read from JSON; both kotlinx.serialization and Gson map the
 * snake_case keys storage_path and size_kb onto these properties.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the last four fields accept null values; the first five must be non-null strings.
 */
@Serializable
data class AttachmentEventItem(
    val id: String,
    val name: String,
    val type: String,
    val status: String,
    val sender: String,
    @SerialName("storage_path") @SerializedName("storage_path") val storagePath: String?,
    val url: String?,
    val created: String?,
    @SerialName("size_kb") @SerializedName("size_kb") val sizeKb: Int?,
)
