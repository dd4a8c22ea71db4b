/*
 * Helpers for the conversation screen: clearing focus when the soft keyboard closes, submitting an
 * in-chat form, cancelling it, and opening an image. A form submission splits field values into
 * plain text and file uploads, waits for all uploads, writes the returned attachment ids into the
 * text map, shows any uploaded images as a chat message, and then sends the submission. Each
 * failure path calls hideLoadingAndEnableSubmit(false), shows a toast, logs the error and reports
 * it to Sentry. A successful submit or a cancel sets the form's state value.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.FormFieldValue
import no.ixvora.chatsdk.chat.presentation.navigation.NavigationItem
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.whenAll
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse
import java.util.UUID

// Clears focus when the soft keyboard gets hidden
private fun DisposableEffectScope.clearFocusOnImeHidden(
    view: View,
    focusManager: FocusManager
): DisposableEffectResult {
    // Holds the visibility seen on the previous layout pass, so focus is cleared only on the
    // visible-to-hidden change and not on every layout pass while the keyboard stays closed.
    var isImeVisible = false

    // Monitor keyboard visibility using WindowInsets compat
    val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val insets = ViewCompat.getRootWindowInsets(view)
        // Null insets count as hidden, so if the keyboard was last seen visible, a pass with no
        // insets also clears focus.
        val imeVisible = insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

        if (!imeVisible && isImeVisible) {
            // Keyboard just hidden, clear focus
            focusManager.clearFocus(force = true)
        } else if (imeVisible && !isImeVisible) {
            // Keyboard just shown, nothing to do
        }

        // Updated only after the comparison above, so the next pass compares against this pass's
        // result.
        isImeVisible = imeVisible
    }

    // The listener fires on every global layout of the view tree, which is how keyboard changes
    // are noticed here.
    view.viewTreeObserver.addOnGlobalLayoutListener(listener)

    // Removing the listener in onDispose ties its lifetime to the effect; without this it would
    // stay on the view tree after the composable leaves.
    return onDispose {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}

// Uploads the form's attachments (if any) and then submits the form values
private fun submitFormValues(
    calls: NetworkCalls,
    chat: MessageChat,
    model: ChatViewModel,
    sdk: FormSDK,
    formValues: Map<String, FormFieldValue>,
    hideLoadingAndEnableSubmit: (Boolean) -> Unit
) {
    // Becomes the submitted value map; upload fields get their attachment ids written in later by
    // onAttachmentsUploaded.
    val textValues = mutableMapOf<String, String>()
    val uploads = mutableListOf<Promise<ListAttachmentResponse>>()
    // Maps the position of an upload in uploads to the form field it belongs to
    val indexToFieldKey = mutableMapOf<Int, String>()

    for ((key, value) in formValues) {
        when (value) {
            is FormFieldValue.Text -> textValues[key] = value.value
            is FormFieldValue.Image -> {
                val promise = calls.uploadFile(value.uri, chat.id, AttachmentUploadContext.FORM)
                // The index is read before add, so it equals this promise's position in uploads.
                // onAttachmentsUploaded looks up results by the same position, so this relies on
                // results coming back in upload order.
                val index = uploads.size
                uploads.add(promise)
                indexToFieldKey[index] = key
            }
            is FormFieldValue.Files -> {
                // When chat.id is null, a Files field is neither uploaded nor put into textValues.
                val messageId = chat.id ?: continue
                val promise = calls.uploadFiles(value.uris, messageId)
                val index = uploads.size
                uploads.add(promise)
                indexToFieldKey[index] = key
            }
            is FormFieldValue.MultipleSelection -> textValues[key] = value.selectedValues.joinToString(",")
        }
    }

    // With no uploads the form is submitted straight away with text values only.
    if (uploads.isEmpty()) {
        calls.submitForm(SubmitFormRequest(sdk.submissionId, textValues, FormState.SUBMITTED))
            .then { response ->
                onFormSubmitSuccess(sdk, textValues, formValues, calls, hideLoadingAndEnableSubmit, response)
            }
            .catch {
                onFormSubmitError(hideLoadingAndEnableSubmit, sdk, it)
            }
    } else {
        // If whenAll fails, onImageUploadError runs and submitForm is never called for this
        // attempt.
        whenAll(uploads)
            .then { results ->
                onAttachmentsUploaded(model, calls, sdk, textValues, indexToFieldKey, formValues, hideLoadingAndEnableSubmit, results)
            }
            .catch {
                onImageUploadError(hideLoadingAndEnableSubmit, sdk, it)
            }
    }
}

private fun onFormSubmitSuccess(
    sdk: FormSDK,
    textValues: MutableMap<String, String>,
    formValues: Map<String, FormFieldValue>,
    calls: NetworkCalls,
    hideLoadingAndEnableSubmit: (Boolean) -> Unit,
    it: SubmitFormResponse
) {
    // The safe call leaves state untouched when the form has no state holder.
    hideLoadingAndEnableSubmit(false)
    sdk.state?.value = FormState.SUBMITTED
    Logger.log(LogLevelEnum.INFO, "UIForm", "Form submitted successfully")
}

private fun onFormSubmitError(
    hideLoadingAndEnableSubmit: (Boolean) -> Unit,
    sdk: FormSDK,
    e: Throwable
) {
    hideLoadingAndEnableSubmit(false)
    showToast(SDKDependencies.context, "Failed to submit form. Please check your connection and try again.", Toast.LENGTH_LONG)
    Logger.log(LogLevelEnum.ERROR, "UIForm", "Form submission error: ${e.message}")
    SentryHelper.reportError(e, null, mapOf(
        "form_id" to sdk.submissionId,
        "submission_id" to sdk.submissionId,
        "error_type" to "form_submission"
    ), mapOf("error_message" to (e.message ?: "unknown")))
}

private fun onAttachmentsUploaded(
    model: ChatViewModel,
    calls: NetworkCalls,
    sdk: FormSDK,
    textValues: MutableMap<String, String>,
    indexToFieldKey: Map<Int, String>,
    formValues: Map<String, FormFieldValue>,
    hideLoadingAndEnableSubmit: (Boolean) -> Unit,
    results: List<ListAttachmentResponse>
) {
    // Collects ids per field, because one Files upload can return several attachments.
    val fileIdsByField = mutableMapOf<String, MutableList<String?>>()
    // Results whose index has no field key are skipped. For example, if index 1 maps to "docs" and
    // returns ids x and y, textValues["docs"] becomes "x,y".
    results.forEachIndexed { index, response ->
        val fieldKey = indexToFieldKey[index] ?: return@forEachIndexed
        response.attachments.forEach { attachment ->
            fileIdsByField.getOrPut(fieldKey) { mutableListOf() }.add(attachment.id)
        }
    }

    // These ids overwrite any text value stored under the same key.
    fileIdsByField.forEach { (fieldKey, ids) ->
        textValues[fieldKey] = ids.joinToString(",")
    }

    // Show uploaded images as a regular chat message in the conversation
    results.forEach { response ->
        val imageItems = response.attachments.mapNotNull { attachment ->
            if (attachment.type.startsWith("image/", ignoreCase = true)) {
                // When the attachment has no url, one is built from its storagePath.
                val urlToUse = attachment.url ?: "https://files.example/chatbubble/v2/attachment/${attachment.storagePath}"
                ImageItem(
                    id = attachment.id,
                    imageUrl = urlToUse,
                    captured = null,
                    type = null,
                    name = attachment.name
                )
            } else {
                null
            }
        }
        if (imageItems.isNotEmpty()) {
            // Adds one message for each upload response that holds images. It is flagged as a bot
            // message, not a user message, with a random id and the current time.
            model.addMessageToList(
                MessageChat(
                    ksuid = UUID.randomUUID().toString(),
                    attachment = imageItems,
                    createdAt = MessageTimeHelper.getISO8601StringForCurrentDate(),
                    botMessage = true,
                    isMessageFromUser = false
                )
            )
            model.emitMessageAddedEvent()
            // Attachments with a null id are not recorded.
            imageItems.forEach { item -> item.id?.let { model.recentUploadIds.add(it) } }
        }
    }

    // Publishes a copy of listMessages, so observers get a new list instance that includes the
    // added image messages.
    model.chatMutableStateFlow.value = ConversationUiState.MessagesState(model.listMessages.toList())

    // The form is submitted only after the attachment ids are in textValues.
    calls.submitForm(SubmitFormRequest(sdk.submissionId, textValues, FormState.SUBMITTED))
        .then { response ->
            onFormSubmitSuccess(sdk, textValues, formValues, calls, hideLoadingAndEnableSubmit, response)
        }
        .catch {
            onFormSubmitError(hideLoadingAndEnableSubmit, sdk, it)
        }
}

private fun onImageUploadError(
    hideLoadingAndEnableSubmit: (Boolean) -> Unit,
    sdk: FormSDK,
    e: Throwable
) {
    hideLoadingAndEnableSubmit(false)
    showToast(SDKDependencies.context, "Failed to upload attachments. Please check your connection and try again.", Toast.LENGTH_LONG)
    Logger.log(LogLevelEnum.ERROR, "UIForm", "Image upload error: ${e.message}")
    SentryHelper.reportError(e, null, mapOf(
        "form_id" to sdk.submissionId,
        "submission_id" to sdk.submissionId,
        "error_type" to "image_upload"
    ), mapOf("error_message" to (e.message ?: "unknown")))
}

private fun onCancelForm(
    calls: NetworkCalls,
    sdk: FormSDK,
    hideLoadingAndEnableSubmit: (Boolean) -> Unit
) {
    // The state is set before the dialogue is triggered. Nothing here waits for or checks the
    // result of triggerDialogue.
    sdk.state?.value = FormState.CANCELLED
    calls.triggerDialogue(sdk.cancelDialogueId)
    hideLoadingAndEnableSubmit(false)
}

fun openImageDetails(imagePath: String) {
    // The image path is passed to the ImageDetails route through createRoute.
    Navigation.navController.navigate(NavigationItem.ImageDetails.createRoute(imagePath))
}
