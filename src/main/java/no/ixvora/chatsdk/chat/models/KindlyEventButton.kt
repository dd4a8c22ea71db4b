package no.ixvora.chatsdk.chat.models

/**
 * Only buttonType and label are required; clicked starts false and counts toward equality.
 */
data class KindlyEventButton(
    val id: String? = null,
    val buttonType: String,
    val label: String,
    val value: String? = null,
    val index: Int? = null,
    val clicked: Boolean = false,
    val context: Map<String, Any>? = null
)
