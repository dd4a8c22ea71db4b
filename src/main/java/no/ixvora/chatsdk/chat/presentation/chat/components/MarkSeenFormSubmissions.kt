/*
 * Finds newly appearing form submissions in the message list and records them in a caller-owned
 * set that persists between calls. When a new form is already active,
 * markPriorActiveFormsAsUnanswered handles earlier active forms.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState

@Suppress("SuspendFunction")
suspend fun markSeenFormSubmissions(
    state: ConversationUiState.MessagesState,
    seenFormSubmissionIds: MutableSet<String>,
    networkCalls: NetworkCalls
) {
    data class FormInfo(val messageId: String?, val formSubmissionId: String, val formState: FormState?)

    // Messages without a form are skipped, and messageId may be null.
    val formsToCheck = state.messageListType.mapNotNull { chat ->
        chat.form?.let { form ->
            FormInfo(chat.id, form.submissionId, form.state?.value)
        }
    }

    formsToCheck.forEach { (messageId, submissionId, formState) ->
        // new form added
        if (!seenFormSubmissionIds.contains(submissionId)) {
            // The id is recorded before the state check, so a form first seen while not active
            // never triggers later, even if it becomes active.
            seenFormSubmissionIds.add(submissionId)
            // new one marked as active
            if (formState == FormState.ACTIVE) {
                // check if there are any previously active forms, and mark them unanswered
                markPriorActiveFormsAsUnanswered(state, networkCalls, messageId)
            }
        }
    }
}
