package no.ixvora.chatsdk.chat.models

/**
 * Only url is required; altText and id stay null when omitted.
 */
data class KindlyEventImage(
    val url: String,
    val altText: String? = null,
    val id: String? = null
)
