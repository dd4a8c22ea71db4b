/*
 * Holds oEmbed metadata read by Gson and passed as a Parcelable, and derives an accessibility ID
 * from the provider host and title.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.net.URL

@Parcelize
data class OEmbedData(
    @SerializedName("height")
    val height: Int? = null,

    @SerializedName("width")
    val width: Int? = null,

    @SerializedName("html")
    var html: String = "",

    @SerializedName("provider_url")
    val providerUrl: String? = null,

    @SerializedName("title")
    val title: String? = null
) : Parcelable {

    // Helper function for consistent accessibility IDs
    fun getAccessibilityId(): String {
        val providerName = providerUrl?.let { url ->
            try {
                URL(url).host.replace("www.", "").split(".").first()
            } catch (e: Exception) {
                "unknown_provider"
            }
        } ?: "unknown_provider"

        // A null or empty title becomes untitled; "My Clip" becomes "my_clip".
        val titleText = title?.takeIf { it.isNotEmpty() }
            ?.replace(" ", "_")
            ?.lowercase() ?: "untitled"

        return "embed_${providerName}_${titleText}"
    }
}
