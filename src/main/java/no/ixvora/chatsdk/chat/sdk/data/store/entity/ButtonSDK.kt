/*
 * Holds one button's data as an immutable value. Label, timestamps, isActive and context default
 * when omitted, but every other field must be passed.
 */
package no.ixvora.chatsdk.chat.sdk.data.store.entity

data class ButtonSDK(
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
    val context: Map<String, Any>? = null
)
