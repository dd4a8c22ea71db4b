/*
 * Gson serializes a notification token, bundle id and production flag under snake_case keys.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Only the token is required. The bundle id and production flag have defaults.
 */
data class NotificationServiceRequestModel(
  @SerializedName("notification_token")
  var notificationToken: String,
  @SerializedName("bundle_id")
  var bundleId: String = "no.ixvora.chatsdk.chat",
  @SerializedName("production")
  var isProduction: Boolean = true
)
