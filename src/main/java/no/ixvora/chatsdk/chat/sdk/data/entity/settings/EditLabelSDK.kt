/*
 * Models a rating label that Gson reads from JSON and derives an accessibility identifier from its
 * id, rating and sentiment.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class EditLabelSDK(
	val id: String?,
	val image: String?,
	val rating: String?,
	val sentiment: String?,
	@SerializedName("show_rating") val showRating: Boolean?
) {
	/**
	 * Recomputed on each read; null or empty parts fall back to placeholders, so the result is
	 * never null.
	 */
	val accessibilityId: String
		get() {
			val formattedId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
			val formattedRating = rating?.takeIf { it.isNotEmpty() } ?: "unrated"
			// For example, id "3", an empty rating and sentiment "Very Happy" give
			// "rating_label_3_unrated_very_happy".
			val formattedSentiment = sentiment?.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "neutral"
			return "rating_label_${formattedId}_${formattedRating}_${formattedSentiment}"
		}
}
