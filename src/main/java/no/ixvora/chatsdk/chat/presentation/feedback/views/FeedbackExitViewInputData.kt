/*
 * Carries the single title string that FeedbackExitView shows as its message.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class FeedbackExitViewInputData(val title: String)
