/*
 * Carries a set of configuration values as one immutable record; scalar fields may be null when
 * absent, but both list fields are non-null, so callers can iterate them without null checks.
 */
package no.ixvora.chatsdk.chat.domain.entites

/**
 * As a data class, a changed copy of the settings is made with copy() rather than by mutation.
 */
data class Settings(
    val id: Int?,
    val name: String?,
    val languages: List<SettingLanguage>,
    val avatar: String?,
    val bubbleSize: String?,
    val useBubbleOutline: Boolean?,
    val typingIndicator: Boolean?,
    val typingDuration: Int?,
    val disabledTransports: List<String>,
    val userIdleTimeoutSeconds: Int?,
    val updatedAt: String?,
    val showTakeoverQueue: Boolean?,
    val noFeedbackAfterHandover: Boolean?,
    val handoverMode: String?,
    val chatbubbleHeartbeatEnabled: Boolean?,
    val chatbubbleHeartbeatTtlS: Int?,
    val textRightToLeft: Boolean?,
)
