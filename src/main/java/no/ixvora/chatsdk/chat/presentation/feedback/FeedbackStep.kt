/*
 * Names the three stages of the feedback flow as enum constants.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

enum class FeedbackStep {
    EmojiSelection,
    ButtonSelection,
    TextInput
}
