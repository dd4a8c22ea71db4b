/*
 * Describes a chat button whose only mutable field is clicked. For accessibilityId, id "7" with
 * label "Talk to Us" gives "button_7_talk_to_us".
 */
package no.ixvora.chatsdk.chat.domain.entites

data class ButtonChat(
    val id: String?,
    val buttonType: String?,
    val languageCode: String?,
    val label: String = "",
    val value: String?,
    val index: Int?,
    val createdAt: String? = "",
    val updatedAt: String? = "",
    val isActive: Boolean = true,
    val hideOutsideBusinessHours: Boolean?,
    var clicked: Boolean = false,
    val context: Map<String, Any>? = null

) {
    // Helper property to get a non-null ID and label
    val accessibilityId: String
        get() = "button_${id?.takeIf { it.isNotEmpty() } ?: "unknown"}_${(label.takeIf { it.isNotEmpty() } ?: "unlabeled").replace(" ", "_").lowercase()}"
}
