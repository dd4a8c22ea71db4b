package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.common.CallbackHandover
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.base.Result as KindlyResult
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData

class ChatViewModel : ViewModel() {

    private val tag: LoggerEnum
    private val listMessages: MutableList<MessageChat> = mutableListOf()
    private var callbackHandover: CallbackHandover? = null
    /**
     * Keys of quick replies that are in flight or already sent. A key is removed only on failure,
     * so a confirmed reply stays blocked for the life of this view model.
     */
    private val submittedQuickReplies = mutableSetOf<String>()

    companion object

    fun getEmbedVideoSource(videoUrlStr: String): Deferred<Result<OEmbedData>> {
        return viewModelScope.async(Dispatchers.IO) {
            try {
                when (val result = chatManager.getEmbedData(videoUrlStr)) {
                    is KindlyResult.Success -> {
                        runCatching { result.data }.fold(
                            onSuccess = { Result.success(it) },
                            onFailure = { Result.failure(it) }
                        )
                    }

                    is KindlyResult.Failure -> {
                        // The handler runs in its own coroutine, so the returned Deferred
                        // completes with the failure without waiting for it.
                        viewModelScope.launch {
                            handleEmbedFailure()
                        }
                        Result.failure(result.exception)
                    }

                    is KindlyResult.ServerError -> {
                        viewModelScope.launch {
                            handleEmbedServerError(result)
                        }
                        Result.failure(Exception(result.error))
                    }

                    else -> {
                        Result.failure(Exception("Unknown error"))
                    }
                }
            } catch (e: Exception) {
                // Thrown exceptions become a failed Result, so callers awaiting the Deferred get a
                // Result instead of an exception.
                Result.failure(e)
            }
        }
    }

    fun submitContactDetails(
        contactType: String,
        value: String,
        buttons: List<ButtonChat>,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            // onResult is called before the error handlers are launched.
            chatManager.submitContactDetails(contactType, value, buttons).fold(
                onSuccess = { onResult(true) },
                onFailure = {
                    onResult(false)
                    viewModelScope.launch {
                        handleContactFailure()
                    }
                },
                onServerError = { message ->
                    onResult(false)
                    viewModelScope.launch {
                        handleContactServerError(message)
                    }
                }
            )
        }
    }

    fun buttonClick(message: MessageChat, button: ButtonChat, newContext: Map<String, String>?) {
        SentryHelper.addBreadcrumb("action", "buttonClick called", null, mapOf(
            "button_id" to (button.id ?: "unknown"),
            "button_label" to (button.label ?: "unknown")
        ))

        // Quick-reply taps are deduplicated per message, button and value so a repeated tap
        // does not send the same reply twice. On a successful send the server id and
        // creation time confirm the selection in the transcript.
        val isQuickReply = button.buttonType == "quick_reply"
        // Falls back to the label when the button has no id. Example: message "m1", label "Yes"
        // and value "y" give "m1#Yes#y".
        val quickReplyKey = "${message.id}#${button.id ?: button.label}#${button.value}"
        // Set.add returns false when the key is already present, so only the first tap of a quick
        // reply gets through. Other button types are never recorded.
        if (isQuickReply && !submittedQuickReplies.add(quickReplyKey)) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Ignoring repeat quick-reply tap: $quickReplyKey")
            return
        }

        viewModelScope.launch {
            chatManager.buttonClick(message, button, newContext).fold(
                onSuccess = {
                    Logger.log(tag, "buttonClick $it")
                    val id = it.id
                    val value = button.value
                    if (isQuickReply && !id.isNullOrBlank() && !value.isNullOrBlank()) {
                        // Confirms only when the server returned a non-blank id and the button
                        // carries a non-blank value.
                        confirmQuickReplySelection(id, value, it.created)
                    }
                },
                onFailure = {
                    // Failed before a confirmed send — allow the user to retry.
                    if (isQuickReply) submittedQuickReplies.remove(quickReplyKey)
                    viewModelScope.launch {
                        handleButtonClickFailure()
                    }
                },
                onServerError = {
                    if (isQuickReply) submittedQuickReplies.remove(quickReplyKey)
                    viewModelScope.launch {
                        handleButtonClickServerError(it)
                    }
                }
            )
        }
    }

    fun buttonClicked(button: ButtonChat) {
        // Marks every button with a matching id in every stored message. map is used only for its
        // side effect.
        listMessages.map { message ->
            message.buttons.map {
                if (it.id == button.id) {
                    it.clicked = true
                }
            }
        }
        updateUIState()
    }

    fun handoverClick() {
        // Does nothing when no handover callback is set.
        callbackHandover?.callHandover()
    }

}
