/*
 * Adds a developer-only menu: a list of extra menu labels that is empty unless the app runs
 * locally, and a composable that acts on the selected menu index. The selected index lives in a
 * shared MutableState<Int>. Each handled branch performs one SDK, connection, theme or Sentry
 * action and then resets the state to -1, so the branch is left on the next recomposition instead
 * of repeating. Labels line up with indices by position from LOCAL_DEV_MENU_BASE_INDEX, so the
 * list order and the when branches 2 through 13 must change together. The ghost-message helper
 * builds a bot message and pushes it into both the session store and the view model's list.
 */
package no.ixvora.chatsdk.chat.presentation.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.mapper.toMessageChat
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

/**
 * Log tag for the Logger calls in triggerGhostMessage.
 */
private const val TAG = "LocalDevMenu"

/**
 * Menu index that corresponds to the first local dev menu item.
 */
const val LOCAL_DEV_MENU_BASE_INDEX = 2

/**
 * Local dev menu items - only populated when running locally (isRunningLocally = true)
 */
fun localDevMenuItems(): List<String> {
    // Outside local runs no dev items are offered; HandleLocalDevMenuItem does not check this flag
    // itself and reacts to indices 2 to 13 whenever they are set.
    if (!Utils.isRunningLocally()) {
        return emptyList()
    }

    // Position i in this list is handled by branch 2 + i, for example "Full Disconnect" at
    // position 5 is index 7, so reordering or inserting here shifts every branch below.
    return listOf(
        "Feedback",
        "Trigger dialogue",
        "Disconnect Socket Only",
        "Reconnect Socket",
        "Show Connection State",
        "Full Disconnect",
        "👻 Trigger Ghost Message",
        "🎨 Test setCustomTheme (random)",
        "🧹 Clear Custom Theme",
        "📨 Send 'Buttons' (test sendMessage)",
        "🛰 Test captureMessage (Sentry)",
        "💥 Test reportError (Sentry)"
    )
}

/**
 * Handle local dev menu item selection
 */
@Composable
fun HandleLocalDevMenuItem(
    itemMenu: MutableState<Int>,
    context: Context
) {
    // Any value without a branch, including the reset value -1, does nothing.
    when (itemMenu.value) {
        2 -> {
            // Feedback
            LaunchedEffect(Unit) {
                // The reset runs inside the effect, which is keyed on Unit and so runs once when
                // the branch enters composition, before the feedback form is requested with no-op
                // callbacks.
                itemMenu.value = -1
                Navigation.showFeedbackForm(
                    triggerType = TriggerTypeSDK.BOT_CONVERSATION,
                    onCancel = { },
                    onSubmit = { _, _, _, _ -> }
                )
            }
        }

        // Branches without an effect run their action directly during composition; setting the
        // state to -1 causes a recomposition that no longer enters the branch, so the action runs
        // once per selection.
        3 -> {
            // Trigger dialogue
            val feedbackTest2 = "42c5e88a-7a89-4a7a-b617-e92643662bcd"
            // Triggers the dialogue with the fixed identifier above.
            ChatKindlySDK.triggerDialogue(feedbackTest2)
            itemMenu.value = -1
        }

        4 -> {
            // Disconnect Socket Only
            MyIsolatedKoinContext.koin.get<ChatManager>().disconnectPusher()
            Toast.makeText(context, "Pusher disconnected manually (socket only)", Toast.LENGTH_SHORT).show()
            itemMenu.value = -1
        }

        5 -> {
            // Reconnect Socket
            MyIsolatedKoinContext.koin.get<ChatManager>().reconnectIfNeeded()
            Toast.makeText(context, "Attempting to reconnect Pusher", Toast.LENGTH_SHORT).show()
            itemMenu.value = -1
        }

        6 -> {
            // Show Connection State
            val chatManager = MyIsolatedKoinContext.koin.get<ChatManager>()
            // Both values are read once at selection time, so the long toast shows a snapshot, not
            // a live state.
            val kindlyState = chatManager.kindlyConnectionState()
            val pusherDisconnected = chatManager.isPusherDisconnected()
            Toast.makeText(
                context,
                "Kindly state: $kindlyState\nPusher disconnected: $pusherDisconnected",
                Toast.LENGTH_LONG,
            ).show()
            itemMenu.value = -1
        }

        7 -> {
            // Full Disconnect
            MyIsolatedKoinContext.koin.get<ChatManager>().disconnect()
            Toast.makeText(context, "Full disconnect (socket + state)", Toast.LENGTH_SHORT).show()
            itemMenu.value = -1
        }

        8 -> {
            // Trigger Ghost Message
            triggerGhostMessage(context)
            itemMenu.value = -1
        }

        9 -> {
            // 🎨 Test setCustomTheme — applies a randomly generated palette.
            val randomColor = remember {
                {
                    // remember caches the generator lambda, not a colour, so each call in
                    // setCustomTheme yields a fresh random colour and all six theme slots differ.
                    // Each channel comes from Math.random in the range 0 to 1, which fits Color's
                    // float channels, and alpha stays at its default.
                    Color(
                        red = Math.random().toFloat(),
                        green = Math.random().toFloat(),
                        blue = Math.random().toFloat(),
                    )
                }
            }
            ChatKindlySDK.setCustomTheme(
                buttonBackground = randomColor(),
                background = randomColor(),
                botMessageBackground = randomColor(),
                userMessageBackground = randomColor(),
                buttonOutline = randomColor(),
                buttonText = randomColor(),
            )
            itemMenu.value = -1
        }

        10 -> {
            // 🧹 Clear Custom Theme
            ChatKindlySDK.clearCustomTheme()
            itemMenu.value = -1
        }

        11 -> {
            // Send predefined "Buttons" message to test sendMessage API
            ChatKindlySDK.sendMessage("Buttons")
            itemMenu.value = -1
        }

        12 -> {
            // 🛰 Test captureMessage — sends a test message to Sentry.
            val marker = "Test message from KindlySDK local-dev menu @ ${java.util.Date()}"
            // The marker embeds the current Date's text, so repeated test captures can be told
            // apart, and the tags mark their origin as this menu.
            no.ixvora.chatsdk.chat.core.SentryHelper.captureMessage(
                message = marker,
                tags = mapOf("source" to "local_dev_menu", "test" to "captureMessage"),
            )
            Toast.makeText(context, "Sent test captureMessage to Sentry", Toast.LENGTH_SHORT).show()
            itemMenu.value = -1
        }

        13 -> {
            // 💥 Test reportError — reports a synthetic exception to Sentry.
            val synthetic = RuntimeException("Test error from KindlySDK local-dev menu @ ${java.util.Date()}")
            // The exception is created but never thrown; it is only handed to the reporter with
            // tags that mark it as a menu test.
            no.ixvora.chatsdk.chat.core.SentryHelper.reportError(
                throwable = synthetic,
                tags = mapOf("source" to "local_dev_menu", "test" to "reportError"),
            )
            Toast.makeText(context, "Sent test reportError to Sentry", Toast.LENGTH_SHORT).show()
            itemMenu.value = -1
        }
    }
}

/**
 * Trigger a ghost/invisible message for testing purposes.
 * Creates a minimal message with metadata-type but no UI-triggering elements.
 */
private fun triggerGhostMessage(context: Context) {
    Logger.log(LogLevelEnum.DEBUG, TAG, "👻 Triggering ghost message (metadata only, no UI elements)")
    
    // Both objects come from the isolated Koin container, so the message is added to the same
    // session and view model instances that the container hands out elsewhere.
    val session = MyIsolatedKoinContext.koin.get<Session>()
    val chatViewModel = MyIsolatedKoinContext.koin.get<ChatViewModel>()
    
    val uuid = java.util.UUID.randomUUID().toString()
    // Builds an ISO-8601 timestamp with milliseconds; the trailing Z is a literal, which matches
    // the value only because the formatter's time zone is set to UTC.
    val currentTime = java.text.SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        java.util.Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date())
    
    // Create a ghost message with metadata type and no UI-triggering elements
    val ghostMessage = no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK(
        null, session.chatId, session.botId, session.chatId, "test",
        null, true, "BOT", null, null,
        null, null, null, null, emptyList(),
        null, null, emptyList(), null, null,
        null, null, null, emptyList(), "dialogue",
        java.util.UUID.randomUUID().toString(), "Ghost Message Metadata Title", null, null, null,
        null, null, null, null, null,
        null, emptyList(), null, null, null,
        null, currentTime, null, uuid, null,
        null, null, null, null, null,
        null, null,
    )
    
    // The UI model is made from the same store entity, so the store entry and the list entry share
    // one source.
    val newMessage = ghostMessage.toMessageChat()
    
    // Append message to store
    session.messages.value.add(ghostMessage)
    
    // Add to chat list
    chatViewModel.addMessageToList(newMessage)
    
    // Emit event to trigger unread pill logic
    chatViewModel.emitMessageAddedEvent()
    
    // Only after the message is stored, listed and the added event has been emitted is the toast
    // shown.
    Toast.makeText(context, "Ghost message triggered: ${ghostMessage.id}", Toast.LENGTH_SHORT).show()
    // The size is read after the append, so it counts the ghost message.
    Logger.log(LogLevelEnum.DEBUG, TAG, "👻 Ghost message added — count: ${session.messages.value.size}")
}
