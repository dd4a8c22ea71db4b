/*
 * Gson maps a reply to a sent message into its created time, id and temporary id.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class MessageResponse(
  @SerializedName("created")
  val created: String = "",
  @SerializedName("id")
  val id: String = "",
  @SerializedName("temporaryId")
  val temporaryId: String = ""
)
