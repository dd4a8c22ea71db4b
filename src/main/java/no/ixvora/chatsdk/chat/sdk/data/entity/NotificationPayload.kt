/*
 * Gson maps push notification content into this class, with every field nullable except created.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper

/**
 * The chat_id key fills messageId. Body, message and title are var, so they can be changed after
 * parsing. Created defaults to MessageTimeHelper's current-date string.
 */
data class NotificationPayload(
  @SerializedName("msgcnt")
  val msgcnt: String? = null,
  @SerializedName("body")
  var body: String? = null,
  @SerializedName("sound")
  val sound: String? = null,
  @SerializedName("message")
  var message: String? = null,
  @SerializedName("notification_source")
  val notificationSource: String? = null,
  @SerializedName("title")
  var title: String? = null,
  @SerializedName("chat_id")
  val messageId: String? = null,
  @SerializedName("created")
  val created: String = MessageTimeHelper.getISO8601StringForCurrentDate()
)
