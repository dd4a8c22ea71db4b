/*
 * Gson-mapped rating scale settings plus an accessibility identifier derived from rating system
 * and title.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class RatingScaleSDK(
    val title: String?,
    @SerializedName("edit_labels")
    val editLabels: List<EditLabelSDK>?,
    @SerializedName("rating_system")
    val ratingSystem: Int?
) {
    fun getAccessibilityId(): String {
        val system = ratingSystem?.toString() ?: "unknown"
        val cleanTitle = if (!title.isNullOrEmpty()) {
            title.replace(" ", "_").lowercase()
        } else {
            "untitled"
        }
        // Example: system 5 and title "Star Rating" give rating_scale_5_star_rating, while a null
        // system and empty title give rating_scale_unknown_untitled.
        return "rating_scale_${system}_${cleanTitle}"
    }
}
