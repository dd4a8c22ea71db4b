/*
 * Holds one optional start-over button label per language key; each is null when its key is
 * absent.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class StartOverButtonSDK(
	@SerializedName("en") val en: String? = null,
	@SerializedName("nb") val nb: String? = null,
	@SerializedName("nn") val nn: String? = null,
	@SerializedName("sv") val sv: String? = null
)
