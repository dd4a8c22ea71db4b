/*
 * Helpers for the chat conversation screen: thin readers and writers over Compose state holders,
 * list scrolling, message copy and accessibility semantics, and handling of form answers. The
 * caller owns the state holders, and these functions only read or assign their value, so any
 * composable reading that value is recomposed after a write. For forms,
 * markPriorActiveFormsAsUnanswered sweeps the message list for still-active forms, marks each one
 * unanswered locally and reports it with an empty submission. The submitted and failed callbacks
 * record the outcome of a submission and close the form.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarManager
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse

/**
 * Asks the view model to end the handover first, then closes the dialog by writing false to the
 * shared flag.
 */
private fun endHandoverAndHide(model: ChatViewModel, state: MutableState<Boolean>) {
    model.endHandover()
    setDialogOpen(state, false)
}

private fun handoverState(state: State<Session.HandoverStateData>) = state.value

private fun isDialogOpen(state: MutableState<Boolean>) = state.value

private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isFormOpen(state: MutableState<Boolean>) = state.value

private fun setFormOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun statusBarManager(state: State<StatusBarManager>) = state.value

/**
 * Mark any prior unresolved form as unanswered on backend.
 * Prioritizes new_form_arrival trigger if provided, otherwise uses user_message trigger.
 */
internal fun markPriorActiveFormsAsUnanswered(
    state: ConversationUiState.MessagesState,
    calls: NetworkCalls,
    newDialogueId: String?
) {
    // Example: messages A (ACTIVE form, id "x"), B (SUBMITTED form) and C (no form) with
    // newDialogueId "x" collect nothing, because A's own id matches. With a null id, A alone is
    // collected. Messages whose form or form state is null never match ACTIVE.
    val priorForms = state.messageListType
        .mapNotNull { chat ->
            val sdk = chat.form
            // Mark a form as unanswered when:
            // 1. The form is ACTIVE (unanswered)
            // 2. No id is given, or this message does not have the given id
            val shouldMark = sdk?.state?.value == FormState.ACTIVE &&
                (newDialogueId == null || chat.id != newDialogueId)
            if (shouldMark) sdk else null
        }
    
    // With no active forms, nothing is changed, tracked or sent.
    if (priorForms.isEmpty()) return
    
    priorForms.forEach { sdk ->
        val emptyFields = sdk.fields.associate { it.slug to "" }
        // The local state changes before the request is sent, so the UI shows the form as
        // unanswered whether or not the backend call succeeds.
        sdk.state?.value = FormState.UNANSWERED
        
        // Track form becoming unanswered in Sentry breadcrumbs
        SentryHelper.addBreadcrumb(
            "form_submission",
            "Form marked as unanswered",
            null,
            mapOf(
                "form_id" to sdk.id,
                "submission_id" to sdk.submissionId,
                "trigger" to if (newDialogueId != null) "new_form_arrival" else "user_message"
            )
        )
        
        // Track form unanswered metric
        MetricsService.sendEvent(MetricKeys.CHAT_FORM, properties = mapOf("form_id" to sdk.submissionId, "status" to "unanswered"))
        
        // One request per form is sent without waiting for the previous one. A failure is handed
        // to onMarkUnansweredFailed with the form it concerns.
        calls.submitForm(
            SubmitFormRequest(
                formId = sdk.submissionId,
                form = emptyFields,
                state = FormState.UNANSWERED
            )
        ).catch { e ->
            onMarkUnansweredFailed(sdk, e)
        }
    }
}

private fun isShowingSheet(state: State<Boolean>) = state.value

private fun pendingIndex(state: MutableState<Int>) = state.value

private fun setPendingIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun lastUpdateMillis(state: MutableState<Long>) = state.value

private fun setLastUpdateMillis(state: MutableState<Long>, l: Long) {
    state.value = l
}

/**
 * Animates to index i, unlike scrollToBottom, which jumps without animation.
 */
private suspend fun scrollToIndex(state: LazyListState, i: Int) {
    Logger.log(
        logLevel = LogLevelEnum.DEBUG,
        loggerEnum = LoggerEnum.viewCycle,
        message = "scrolling to index: $i"
    )
    state.animateScrollToItem(i)
}

/**
 * Scrolls to the last item of the list, with the largest offset so its end is in view.
 */
internal suspend fun scrollToBottom(
    list: List<MessageChat>,
    state: LazyListState
) {
    // On an empty list there is no item to scroll to, since the last index would be -1, so only a
    // warning is logged.
    if (list.isNotEmpty()) {
        Logger.log(
            logLevel = LogLevelEnum.DEBUG,
            loggerEnum = LoggerEnum.viewCycle,
            message = "scrolling to bottom of chat"
        )

        val lastIndex = list.size - 1

        // Example: five messages give index 4. The oversized offset pushes the list as far as it
        // will go, so the end of a tall last message is in view and not only its top.
        state.scrollToItem(lastIndex, Int.MAX_VALUE)

        Logger.log(
            logLevel = LogLevelEnum.DEBUG,
            loggerEnum = LoggerEnum.viewCycle,
            message = "scroll to bottom completed"
        )
    } else {
        Logger.log(
            logLevel = LogLevelEnum.WARNING,
            loggerEnum = LoggerEnum.viewCycle,
            message = "cannot scroll to bottom - list is empty"
        )
    }
}

private fun isAtBottom(state: State<Boolean>) = state.value

private fun isFirstLoad(state: State<Boolean>) = state.value

/**
 * Hides the keyboard first, then asks the view model to revoke compliance.
 */
private fun hideKeyboardAndRevoke(context: Context, view: View, model: ChatViewModel) {
    Utils.hideKeyboard(context, view)
    model.handleRevokeCompliance()
}

/**
 * The test tag identifies the message in tests, and the content description tells screen readers
 * who sent it.
 */
private fun applyMessageSemantics(tag: String, fromUser: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.testTag = tag
    semantics.contentDescription = if (fromUser) "User message" else "Bot message"
}

private fun copyMessage(chat: MessageChat, context: Context, fromUser: Boolean) {
    // A null or blank message copies nothing, sends no metric and shows no toast.
    if (!chat.message.isNullOrBlank()) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("message", chat.message)
        clipboard.setPrimaryClip(clip)
        
        // Track message copy event
        MetricsService.sendEvent(
            MetricKeys.CHAT_MESSAGE_COPIED, 
            properties = mapOf("message_type" to if (fromUser) "user" else "bot")
        )
        
        Toast.makeText(context, "Message copied", Toast.LENGTH_SHORT).show()
    }
}

private fun onFormWithImagesSubmitted(
    sdk: FormSDK,
    sanitizedFields: Map<String, String>,
    originalAnswers: Map<String, String>,
    calls: NetworkCalls,
    setFormOpen: (Boolean) -> Unit,
    response: SubmitFormResponse
) {
    // Track successful form submission with images
    MetricsService.sendEvent(MetricKeys.CHAT_FORM, properties = mapOf("status" to "submitted"))
    // Stores the sanitized answers on the form, while the breadcrumb's field_count comes from
    // originalAnswers, so the two counts can differ if sanitizing removes fields.
    sdk.submittedFields = sanitizedFields
    sdk.state?.value = FormState.SUBMITTED
    
    // Track form completion in Sentry breadcrumbs
    SentryHelper.addBreadcrumb(
        "form_submission",
        "Form with images submitted successfully",
        null,
        mapOf(
            "form_id" to sdk.submissionId,
            "submission_id" to sdk.submissionId,
            "field_count" to originalAnswers.size.toString(),
            "has_images" to "true"
        )
    )
    
    // The follow-up dialogue is triggered with an empty success handler, and the form is closed
    // right away without waiting for that call.
    calls.triggerDialogue(sdk.submitDialogueId)
        .then { }
    setFormOpen(false)
}

/**
 * Closes the form, tells the user with a long toast, then logs and reports the error tagged with
 * the form's submission id. The form's state is left unchanged here.
 */
private fun onFormWithImagesSubmitFailed(
    setFormOpen: (Boolean) -> Unit,
    sdk: FormSDK,
    e1: Throwable
) {
    setFormOpen(false)
    SDKDependencies.context.showToast(
        message = "Failed to submit form with attachments. Please check your connection and try again.",
        toastType = Toast.LENGTH_LONG
    )
    Logger.log(
        logLevel = LogLevelEnum.ERROR,
        tag = "UIForm",
        message = "Form submission with images error: ${e1.message}"
    )
    SentryHelper.reportError(
        e1,
        null,
        tags = mapOf(
            "form_id" to sdk.submissionId,
            "submission_id" to sdk.submissionId,
            "error_type" to "form_submission",
            "has_images" to "true"
        ),
        extras = mapOf("error_message" to (e1.message ?: "unknown"))
    )
}

/**
 * Runs the same steps as the image variant: metric, stored answers, SUBMITTED state, breadcrumb,
 * follow-up dialogue, then closing the form. Only the breadcrumb differs, with its own message and
 * no has_images entry.
 */
private fun onFormSubmitted(
    sdk: FormSDK,
    sanitizedFields: Map<String, String>,
    originalAnswers: Map<String, String>,
    calls: NetworkCalls,
    setFormOpen: (Boolean) -> Unit,
    response: SubmitFormResponse
) {
    // Track successful form submission
    MetricsService.sendEvent(MetricKeys.CHAT_FORM, properties = mapOf("status" to "submitted"))
    sdk.submittedFields = sanitizedFields
    // The null-safe call skips the state change when the form has no state holder, but the
    // follow-up dialogue is still triggered below.
    sdk.state?.value = FormState.SUBMITTED
    
    // Track form completion in Sentry breadcrumbs
    SentryHelper.addBreadcrumb(
        "form_submission",
        "Form submitted successfully",
        null,
        mapOf(
            "form_id" to sdk.submissionId,
            "submission_id" to sdk.submissionId,
            "field_count" to originalAnswers.size.toString()
        )
    )
    
    calls.triggerDialogue(sdk.submitDialogueId)
        .then { }
    setFormOpen(false)
}
