package no.ixvora.chatsdk.chat.models

import java.util.Date

/** A chat message delivered with an event. */
data class KindlyEventMessage(
    val id: String,
    val chatId: String? = null,
    val text: String? = null,
    val sender: KindlyEventMessageSender,
    val created: Date? = null,
    val isFromUser: Boolean,
    val exchangeID: String? = null,
    val videoSource: String? = null,
    val exchangeType: KindlyEventExchangeType? = null,
    val buttons: List<KindlyEventButton> = emptyList(),
    val images: List<KindlyEventImage> = emptyList(),
    val attachments: List<KindlyEventAttachment> = emptyList()
) {
}
