/*
 * Immutable chat button model, apart from the mutable clicked flag, carrying optional slider,
 * contact and email details and a helper that builds an accessibility ID.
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
    val context: Map<String, Any>? = null,
    val sliderDetails: SliderDetails? = null,
    val contactDetails: ContactDetails? = null,
    val emailDetails: EmailDetails? = null
) {
    // Generate a consistent accessibility ID based on button properties
    fun getAccessibilityId(): String {
        // Null or empty ids both fall back to "unknown".
        val safeId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
        val safeLabel = label.takeIf { it.isNotEmpty() } ?: "unlabeled"
        // Only the label is lowercased and has its spaces turned into underscores, so id "A7" with
        // label "Talk To Us" gives "button_A7_talk_to_us".
        return "button_${safeId}_${safeLabel.replace(" ", "_").lowercase()}"
    }
}
