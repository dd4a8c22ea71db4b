/*
 * Holds an optional text for each of six language codes, which Gson fills from the matching JSON
 * keys; a missing key leaves its field null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class DownloadFormatTextSDK(
  @SerializedName("en") val en: String?,
  @SerializedName("es") val es: String?,
  @SerializedName("fr") val fr: String?,
  @SerializedName("nb") val nb: String?,
  @SerializedName("nn") val nn: String?,
  @SerializedName("sv") val sv: String?,

)
