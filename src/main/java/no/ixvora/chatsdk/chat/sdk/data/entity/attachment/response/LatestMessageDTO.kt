/*
 * Gson-mapped payload that bundles chat messages, button clicks and optional attachments with
 * takeover flags, a handover queue position and a wait estimate, all but the two lists nullable.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import com.google.gson.annotations.SerializedName
import no.ixvora.chatsdk.chat.sdk.data.entity.ButtonDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData

/**
 * Gson fills fields by reflection, so a list typed non-null can still be null if its key is
 * absent; the JSON key for supportsAttachments is "supports_attachment", not the property name.
 */
data class LatestMessageDTO(
        @SerializedName("chatMessages")
        val chatMessages: List<MessageData>,
        @SerializedName("takenOver")
        val takenOver: Boolean?,
        @SerializedName("requestedTakeover")
        val requestedTakeover: Boolean?,
        @SerializedName("buttonClicks")
        val buttonClicks: List<ButtonDataSDK>,
        @SerializedName("attachments")
        val attachments: List<AttachmentResponse>?,
        @SerializedName("supports_attachment")
        val supportsAttachments: Boolean?,
        @SerializedName("handoverQueuePosition")
        val handoverQueuePosition: Int?,
        @SerializedName("handoverWaitTimeEstimate")
        val handoverWaitTimeEstimate: Int?
) {
        companion object {
                /**
                 * The quoted 'Z' is matched as literal text, not parsed as a zone offset.
                 */
                const val dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        }

        /**
         * Prints only the four takeover and handover fields, so messages, clicks and attachments
         * stay out of logs; trimIndent strips the shared leading indentation.
         */
        override fun toString(): String = """
                LatestMessageDTO(
                    takenOver: $takenOver,
                    requestedTakeover: $requestedTakeover,
                    handoverQueuePosition: $handoverQueuePosition,
                    handoverWaitTimeEstimate: $handoverWaitTimeEstimate
                )
        """.trimIndent()
}
