package no.ixvora.chatsdk.chat.models

import java.util.Date

/** A chat message delivered with an event. */
data class KindlyEventMessage(
    val id: String,
    val chatId: String? = null,
    val message: String? = null,
    val sender: KindlyEventMessageSender,
    val created: Date? = null,
    val isMine: Boolean,
    val exchangeId: String? = null,
    val videoSource: String? = null,
    val exchangeType: KindlyEventExchangeType? = null,
    val buttons: List<KindlyEventButton> = emptyList(),
    val imageCarousel: List<KindlyEventImage> = emptyList(),
    val attachments: List<KindlyEventAttachment> = emptyList()
) {
}
