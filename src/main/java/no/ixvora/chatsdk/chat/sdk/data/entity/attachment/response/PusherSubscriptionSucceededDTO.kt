/*
 * Plain data holder for one channel name, without serialization annotations.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

data class PusherSubscriptionSucceededDTO(
        val channel: String
)
