package no.ixvora.chatsdk.chat.models

/**
 * Only imageUrl is required; altText and id stay null when omitted.
 */
data class KindlyEventImage(
    val imageUrl: String,
    val altText: String? = null,
    val id: String? = null
)
