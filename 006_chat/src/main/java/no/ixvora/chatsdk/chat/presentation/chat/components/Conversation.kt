/*
 * Renders the chat conversation by collecting the view model's screenData flow and switching on
 * its current ConversationUiState. The loading and closing states show LoadingComponent, the
 * messages state draws the chat list, and the upload state shows FileUploader. Any other state
 * goes to displayToast, which shows a long toast for three error states. ConversationScreen
 * records a "chat" screen view once, then hands the state, callback, view model and session to
 * manageUiState.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.sdk.data.core.Session

internal val tag = LoggerEnum("ConversationScreen")

/**
 * Fixed id for the typing placeholder, so every placeholder built shares this one id.
 */
private const val TYPING_PLACEHOLDER_ID = "kindly-typing-indicator"
private const val LOG = "Conversation"
private const val AUTHORITY_SUFFIX = ".fileprovider"
private const val MIME_TYPE = "application/pdf"

/**
 * Bot message used as the typing-indicator placeholder, created once per
 * composition and stamped with the current time.
 */
@Composable
private fun rememberTypingPlaceholder(): MessageChat = remember {
    val nowIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        .format(Date())
    MessageChat(
        fromBot = true,
        type = "BOT",
        message = "",
        buttons = emptyList(),
        attachment = null,
        sentAt = nowIso,
        id = TYPING_PLACEHOLDER_ID,
        isRead = false,
        isTyping = true,
    )
}

/**
 * Defaults pull live dependencies from [SDKDependencies].
 */
@Composable
public fun ConversationScreen(
    model: ChatViewModel = SDKDependencies.chatViewModel,
    session: Session = SDKDependencies.session,
    function: (String) -> Unit,
) {
    // collectAsState recomposes this screen on each emission, and the delegate makes state the
    // latest ConversationUiState value.
    val state by model.screenData.collectAsState()
    // Keyed on Unit, so the screen view is tracked once when the screen enters composition, not on
    // recompositions or state changes.
    LaunchedEffect(Unit) {
        MetricsService.trackScreenView("chat")
    }


    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
    ) {

        // Only the messages state uses the callback, view model and session, forwarding them to
        // DrawChatList.
        manageUiState(state, function, model, session)
    }
}

/**
 * Dispatches between the [ConversationUiState] cases.
 */
@Composable
fun manageUiState(
    state: ConversationUiState,
    function: (String) -> Unit,
    model: ChatViewModel,
    session: Session,
) {
    // ClosingState reuses the loading component, so closing looks the same as loading.
    when (state) {
        is ConversationUiState.LoadingState -> LoadingComponent()
        is ConversationUiState.ClosingState -> LoadingComponent()
        is ConversationUiState.MessagesState -> DrawChatList(state, model, session, function)
        is ConversationUiState.UploadFileState -> FileUploader()
        // Any other state is surfaced as a toast.
        else -> displayToast(state)
    }
}

@Composable
fun displayToast(state: ConversationUiState) {
    // Read here during composition because a composition local cannot be read inside the
    // LaunchedEffect coroutine.
    val context = LocalContext.current
    // Keyed on the state, so showToast is called once per new error state, not on every
    // recomposition.
    LaunchedEffect(state) {
        when (state) {
            is ConversationUiState.ErrorConnectionState -> showToast(context, R.string.error_connection, Toast.LENGTH_LONG)
            is ConversationUiState.MessageSentErrorState -> showToast(context, R.string.error_message_sent, Toast.LENGTH_LONG)
            is ConversationUiState.ServerError -> showToast(context, R.string.error_server, Toast.LENGTH_LONG)
            // Other states show nothing.
            else -> Unit
        }
    }
}
