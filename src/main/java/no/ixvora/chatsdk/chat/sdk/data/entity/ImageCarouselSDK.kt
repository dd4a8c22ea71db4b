package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a carousel item may arrive without any key. Keys here are camelCase,
 * unlike the snake_case keys in the form DTO.
 */
data class ImageCarouselSDK(
    /**
     * Identifier for the carousel item.
     */
    @SerializedName("id") val id: String?,
    /**
     * Image URL for the carousel item.
     */
    @SerializedName("imageUrl") val imageUrl: String?,
    /**
     * Optional title for the carousel item.
     */
    @SerializedName("title") val title: String?,
    /**
     * Optional description for the carousel item.
     */
    @SerializedName("description") val description: String?,
    /**
     * Optional alternative text for the image.
     */
    @SerializedName("altText") val altText: String?,
    /**
     * Whether the link should open in a new tab.
     */
    @SerializedName("newTab") val newTab: Boolean?,
    /**
     * Optional link for the carousel item.
     */
    @SerializedName("linkUrl") val linkUrl: String?,
    @SerializedName("buttons") val buttons: List<ButtonDataSDK>? = null
)
