/*
 * Holds one image entry and derives an accessibility identifier from its id and title.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

data class ImageItem(
    val id: String?,
    val imageUrl: String? = "",
    val title: String?,
    val description: String?,
    val altText: String?,
    val newTab: Boolean?,
    val linkUrl: String?,
    val buttons: List<ButtonDataSDK>? = null
) {
    /**
     * Generates a stable accessibility identifier for this image item.
     * Format: "image_{id}_{titleSlug}".
     */
    fun getAccessibilityId(): String {
        // A null or empty id becomes "unknown".
        val stableId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
        // An empty or null title falls back to altText, then to "untitled".
        val stableTitle = title?.takeIf { it.isNotEmpty() }
            ?: altText?.takeIf { it.isNotEmpty() }
            ?: "untitled"

        // Example: id "7" and title "Red Car" give "image_7_red_car"; only spaces are replaced,
        // other characters are kept.
        return "image_${stableId}_${stableTitle.replace(" ", "_").lowercase()}"
    }
}
