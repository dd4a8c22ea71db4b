/*
 * Supporting pieces for the Compose chat conversation screen. ConversationWrapper watches layout
 * changes and drops focus whenever the soft keyboard is hidden, then renders ConversationScreen.
 * registerStatusBar runs inside a DisposableEffect: it attaches the handover bar to its view
 * model, shows or hides it by handover state, and detaches it on dispose. chatInputContent builds
 * the Input callbacks: sending marks earlier forms unanswered before posting, scroll resets run in
 * a coroutine, and each gallery pick gets a new message id. The remaining helpers handle HTML
 * text, form error reporting, list semantics and lazy list items.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackStep
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState

/**
 * Log tag used by the status bar registration messages below.
 */
private val tag = LoggerEnum("ConversationScreen")

@Composable
fun ConversationWrapper() {
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current

    // Keyed on the view, so the listener is attached again if the host view changes; onDispose
    // removes it so it does not outlive the composition.
    DisposableEffect(view) {
        // Clear focus once the soft keyboard has been closed
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Root insets can be null before the view is attached; comparing with true treats that
            // case as keyboard hidden, so focus is cleared then too.
            val keyboardVisible = ViewCompat.getRootWindowInsets(view)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (!keyboardVisible) {
                focusManager.clearFocus()
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    ConversationScreen { }
}


/**
 * HTML-format text is returned unchanged; any other format, including null and the TXT default,
 * goes through Html.fromHtml, which strips tags and decodes entities, e.g. "a &amp; b" becomes "a
 * & b".
 */
fun htmlToString(text: String, msgFormat: MessageFormatType? = MessageFormatType.TXT): String {
    if(msgFormat == MessageFormatType.HTML){
        return text
    }
    // Above M means API 24 or later, where the overload taking a mode flag is available; older
    // devices use the single-argument form.
    return if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
        Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
    } else
        Html.fromHtml(text).toString()
}

@Preview(locale = "en-US", showBackground = true)
@Composable
fun PreviewConversationScreen() {
    ConversationScreen { }
}

/**
 * Reports to Sentry with the form id and submission id, so a failed unanswered-marking can be
 * traced; a missing error message is sent as "unknown".
 */
private fun onUnansweredFormSubmitError(form: FormSDK, error: Throwable) {
    Logger.log(LogLevelEnum.ERROR, "UIForm", "Form unanswered submit error: ${error.message}")
    SentryHelper.reportError(
        error,
        null,
        mapOf(
            "form_id" to form.id,
            "submission_id" to form.submissionId,
            "error_type" to "form_unanswered_submit_failed"
        ),
        mapOf("error_message" to (error.message ?: "unknown"))
    )
}

private fun onHandoverStatusBarClick(
    model: ChatViewModel,
    handoverState: State<Session.HandoverStateData>,
    showEndHandoverDialog: MutableState<Boolean>
) {
    // A queued request is left directly, while an active handover asks for confirmation through
    // the dialog flag; every other state ignores the click.
    when (handoverState.value.state) {
        HandoverState.REQUESTED -> model.leaveHandoverQueue()
        HandoverState.STARTED -> showEndHandoverDialog.value = true
        else -> {}
    }
}

/**
 * Declared on DisposableEffectScope so onDispose is reachable; the caller must return this result
 * as the effect's result so unregistering happens.
 */
private fun DisposableEffectScope.registerStatusBar(
    statusBar: HandoverStateView,
    statusBarModel: StatusBarViewModel,
    handoverState: State<Session.HandoverStateData>
): DisposableEffectResult {
    Logger.log(LogLevelEnum.VERBOSE, tag, "disposableEffect triggered:")
    Logger.log(LogLevelEnum.VERBOSE, tag, "   - handoverState: ${handoverState.value.state}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "   - statusBar instance: ${statusBar.hashCode()}")
    // Registered before show or hide is called so the view model acts on this bar instance.
    statusBarModel.registerHandoverStatusBar(statusBar)
    // Only REQUESTED and STARTED keep the bar visible; every other state hides it.
    if (handoverState.value.state != HandoverState.REQUESTED
        && handoverState.value.state != HandoverState.STARTED
    ) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "calling hideHandover()")
        statusBarModel.hideHandover()
    } else {
        Logger.log(LogLevelEnum.VERBOSE, tag, "calling showHandover()")
        statusBarModel.showHandover()
    }
    return onDispose {
        statusBarModel.unregisterHandoverStatusBar(statusBar)
    }
}

/**
 * Clears Compose focus first, then asks the input method manager to hide the keyboard for this
 * window; flag 0 adds no hide options, and the manager's Boolean result is returned.
 */
private fun hideKeyboard(focusManager: FocusManager, context: Context, view: View): Boolean {
    focusManager.clearFocus()
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

// Feedback selections are not acted upon here
private fun feedbackStepSelected(
    step: FeedbackStep,
    emoji: EmojiSelection?,
    buttons: ButtonSelection?,
    comment: String?
) {
}

/**
 * The test tag lets UI tests find the message list; the description is read by accessibility
 * services.
 */
private fun listSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.testTag = "list_chat_messages"
    semantics.contentDescription = "Chat messages list"
}


private fun LazyListScope.chatMessageItems(
    listItems: List<MessageChat>,
    highlightMessageId: String?,
    model: ChatViewModel,
    onShowVideo: (id: String) -> Unit
) {

    // Compose requires unique keys in a lazy list, so duplicate rowKey values throw; stable keys
    // also keep row state when messages are added. Each row receives its index together with the
    // full list.
    itemsIndexed(
        listItems,
        key = { _, message -> message.rowKey },
    ) { index, message ->
        ChatMessageRow(
            index = index,
            message = message,
            listItems = listItems,
            highlightMessageId = highlightMessageId,
            model = model,
            onShowVideo = onShowVideo,
        )
    }
}

private fun messagesOf(state: State<List<MessageDataSDK>>): List<MessageDataSDK> {
    return state.value
}


@Composable
private fun AnimatedVisibilityScope.chatInputContent(
    state: ConversationUiState.MessagesState,
    calls: NetworkCalls,
    model: ChatViewModel,
    listItems: List<MessageDataSDK>,
    scrollState: LazyListState,
    scope: CoroutineScope,
    session: Session,
) {
    // Empty text is ignored; prior forms are marked unanswered before the post, so that marking is
    // started before the new message is sent.
    val onSendMessage = { text: String ->
        if (text.isNotEmpty()) {
            // Mark any prior active forms as unanswered before sending chat text.
            markPriorActiveFormsAsUnanswered(state, calls, null)
            model.postMessage(text)
        }
    }

    // The reset runs in the given coroutine scope, with the list and scroll state captured when
    // this content was composed.
    val onResetScroll: () -> Unit = {
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "🔄 resetScroll called!")
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   - listItems.size: ${listItems.size}")
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   - scrollState.firstVisibleItemIndex: ${scrollState.firstVisibleItemIndex}")
        scope.launch {
            resetScrollPosition(
                listItems,
                scrollState,
            )
        }
    }

    // A fresh UUID per pick means picking the same uri twice creates two distinct messages.
    val onUriChange = { uri: Uri ->
        val messageId = UUID.randomUUID().toString()
        model.onReceivedUriFromGallery(uri, messageId)
    }
    // Attachments are offered only when the session supports them, and the bottom padding follows
    // the current navigation bar padding.
    Input(
        onSendMessage = onSendMessage,
        onResetScroll = onResetScroll,
        onUriChange = onUriChange,
        gallerySupported = session.supportsAttachments,
        paddingBottom = Navigation.navigationBarPadding.value,
    )
}
