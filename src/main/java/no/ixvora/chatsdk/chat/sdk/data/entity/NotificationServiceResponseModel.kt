/*
 * Gson reads an integer id, keyed by its field name, and optional encryption key and IV strings.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class NotificationServiceResponseModel(
  val id: Int,
  @SerializedName("encryption_key")
  val encryptionKey: String? = null,
  @SerializedName("encryption_iv")
  val encryptionIV: String? = null
)
