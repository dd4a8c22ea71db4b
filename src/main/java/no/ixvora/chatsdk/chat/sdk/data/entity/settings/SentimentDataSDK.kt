/*
 * A titled group of sentiment buttons; either field may be null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

data class SentimentDataSDK(
    val title: String?,
    val buttons: List<SentimentButtonDataSDK>?
)
