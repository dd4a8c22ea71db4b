/*
 * Declares the public surface of the chat SDK. It groups configuration flags, a flow of emitted
 * events and a flow of state, lifecycle calls, messaging, notification handling and theming.
 * Operations that finish asynchronously return a Deferred, so callers can await their completion
 * or failure without blocking.
 */
package no.ixvora.chatsdk.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import no.ixvora.chatsdk.chat.common.CallbackHandover
import no.ixvora.chatsdk.chat.common.KindlySDKInteraction
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.presentation.theme.KindlyThemeColors

interface EntryPoint {
    var enableCrashReporting: Boolean
    var verboseLogging: Boolean
    var openChatOnNotificationTap: Boolean
    var config: KindlySDKConfig

    /** Events emitted by the SDK. */
    val events: Flow<KindlyEvent>

    val state: Flow<KindlyEventState>

    /**
     * Backticks are needed because interface is a Kotlin keyword. The property is nullable, so it
     * may be left unset.
     */
    var `interface`: KindlySDKInteraction?

    fun start(
        application: Application,
        botKey: String,
        languageCode: String = "en",
        market: String,
        authTokenProvider: KindlyAuthTokenProvider? = null,
        authTokenCallback: (((String) -> Deferred<String>)?) = null,
        authCredentialsProvider: KindlyAuthCredentialsProvider? = null
    )

    /**
     * The Deferred<Unit> result carries only completion or failure. The same holds for
     * deauthenticate, endChat and kill.
     */
    fun authenticate(): Deferred<Unit>
    fun deauthenticate(): Deferred<Unit>
    fun launchChat(context: Context, triggerDialogueId: String? = null)
    fun callHandover(handoverListener: CallbackHandover)
    fun setNewContext(context: Map<String, String>)
    fun clearNewContext()
    /**
     * newContext is optional and defaults to null. The returned Deferred yields a MessageChat once
     * it completes.
     */
    fun sendMessage(message: String, newContext: Map<String, String>? = null): Deferred<MessageChat>
    fun displayChat(context: Context)
    fun close()
    fun endChat(): Deferred<Unit>
    fun kill(): Deferred<Unit>
    fun triggerDialogue(id: String)
    fun clearTriggerDialog()
    /**
     * Returns a Boolean, so the caller can see the result of handling this URI.
     */
    fun handleUrl(context: Context, uri: Uri): Boolean
    fun saveNotificationToken(token: String)
    fun handleNotification(remoteMessage: RemoteMessage)
    /**
     * Gives the host app a yes-or-no check on a push message, which it can run before calling
     * handleNotification with it.
     */
    fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean
    fun setCustomTheme(theme: KindlyThemeColors)
    /**
     * Every colour defaults to null, so callers can pass by name only the slots they want to set.
     */
    fun setCustomTheme(
        background: Color? = null,
        botMessageBackground: Color? = null,
        botMessageText: Color? = null,
        buttonBackground: Color? = null,
        buttonOutline: Color? = null,
        buttonText: Color? = null,
        chatLogElements: Color? = null,
        headerBackground: Color? = null,
        headerText: Color? = null,
        inputBackground: Color? = null,
        inputText: Color? = null,
        userMessageBackground: Color? = null,
        userMessageText: Color? = null,
        maintenanceHeaderBackground: Color? = null,
    )

    fun clearCustomTheme()

    fun setLanguage(languageCode: String)
}
