package no.ixvora.chatsdk.chat.models

/**
 * Only type and label are required; hasBeenSelected starts false and counts toward equality.
 */
data class KindlyEventButton(
    val id: String? = null,
    val type: String,
    val label: String,
    val value: String? = null,
    val index: Int? = null,
    val hasBeenSelected: Boolean = false,
    val context: Map<String, Any>? = null
)
