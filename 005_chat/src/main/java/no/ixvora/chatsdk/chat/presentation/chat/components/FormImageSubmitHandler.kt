/*
 * Handles the completion of image uploads for a form. It writes each uploaded attachment id into
 * the form's field map and shows the image attachments in the chat as a user message. It then
 * submits the filled form and, on success, triggers the form's follow-up dialogue. The loading
 * flag is cleared on both the success path and the failure path.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.Context
import java.util.UUID
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.getKoin
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.FormFieldValue
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

/**
 * Implements the function type itself, so an instance can be passed wherever a callback taking the
 * upload responses is expected. The map named context holds the form's field values and is both
 * updated here and sent as the submission body.
 */
private class FormImageSubmitHandler(
    private val viewModel: ChatViewModel,
    private val networkCalls: NetworkCalls,
    private val formSDK: FormSDK,
    private val context: MutableMap<String, String>,
    private val slugForPromiseIndex: Map<Int, String>,
    private val fieldsDictionary: Map<String, FormFieldValue>,
    private val setLoading: (Boolean) -> Unit
) : (List<ListAttachmentResponse>) -> Unit {
    /**
     * When a response carries several attachments, each one overwrites the same slug entry, so
     * only the last id is kept. For example, index 0 mapped to "photo" with attachments a and b
     * leaves context["photo"] = "b".
     */
    override fun invoke(responses: List<ListAttachmentResponse>) {
        // Each upload response belongs to the form field registered at the same index
        responses.forEachIndexed { index, result ->
        slugForPromiseIndex[index]?.let { slug ->
            result.attachments.forEach { att -> context[slug] = att.id }
        }
        }
        // Builds at most one chat message per response, holding only the attachments whose MIME
        // type starts with image/, in any letter case.
        responses.forEach { result ->
            val imageItems = result.attachments.mapNotNull { att ->
                if (att.type.startsWith("image/", ignoreCase = true)) {
                    // When the server gives no URL, one is built from the attachment's storage
                    // path.
                    val url = att.url
                        ?: "https://bot.chat-vendor.example/chatbubble/v2/attachment/${att.storagePath}"
                    ImageItem(
                        id = att.id,
                        url = url,
                        displayTitle = att.name
                    )
                } else null
            }
            // Responses that contain no image attachments add no chat message at all.
            if (imageItems.isNotEmpty()) {
                // A random UUID serves as the message id, because this message is created locally
                // and has no server id yet.
                val messageId = UUID.randomUUID().toString()
                val message = MessageChat(
                    showAvatar = false,
                    sender = null,
                    id = messageId,
                    createdAt = MessageTimeHelper.getISO8601StringForCurrentDate(),
                    isUser = true,
                    isRead = false,
                    attachments = imageItems
                )
                viewModel.addMessageToList(message)
                viewModel.emitMessageAddedEvent()
                // Records the uploaded ids in recentUploadIds; attachments with a null id are
                // skipped.
                imageItems.forEach { item -> item.id?.let { viewModel.recentUploadIds.add(it) } }
            }
        }
        // Publishes a copy of the message list once, after all responses are handled, so the
        // emitted state does not share the mutable list.
        viewModel.chatMutableStateFlow.value = ConversationUiState.MessagesState(viewModel.listMessages.toList())

        // Runs after the slug loop so that the submitted fields already include the attachment
        // ids.
        networkCalls.submitForm(
            submitFormRequest = SubmitFormRequest(
                formSubmissionId = formSDK.submissionId,
                fields = context,
                state = FormState.SUBMITTED
            )
        )
            .then {
                // Stores the submitted field map on the form object only after the server has
                // accepted it.
                formSDK.submittedFields = context
                formSDK.state?.value = FormState.SUBMITTED

                SentryHelper.addBreadcrumb(
                    category = "form_submission",
                    message = "Form with images submitted successfully",
                    level = null,
                    data = mapOf(
                        "form_id" to formSDK.submissionId,
                        "submission_id" to formSDK.submissionId,
                        "field_count" to fieldsDictionary.size.toString(),
                        "has_images" to "true"
                    )
                )

                // The empty then block ignores the dialogue call's result, and loading is cleared
                // without waiting on it.
                networkCalls.triggerDialogue(dialogueCode = formSDK.submitDialogueId)
                    .then { }
                setLoading(false)
            }
            .catch {
                setLoading(false)
                // The Android Context for the toast comes from the isolated Koin container,
                // because the handler itself holds none.
                val ctx: Context = MyIsolatedKoinContext.getKoin().get()
                ctx.showToast("Failed to submit form with attachments. Please check your connection and try again.", 1)
                Logger.log(LogLevelEnum.ERROR, "UIForm", "Form submission with images error: ${it.message}")

                SentryHelper.reportError(
                    it,
                    null,
                    tags = mapOf(
                        "form_id" to formSDK.submissionId,
                        "submission_id" to formSDK.submissionId,
                        "error_type" to "form_submission",
                        "has_images" to "true"
                    ),
                    extras = mapOf("error_message" to (it.message ?: "unknown"))
                )
            }
    }
}
