/*
 * Declares the public surface of the chat SDK: starting it with an application and bot key,
 * handling push notifications, opening and steering the chat, theming, and exposing events and
 * state as flows. As an interface it fixes only signatures and default arguments, not the order of
 * calls.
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


    /**
     * No server environment is passed here; languageCode defaults to "en", and market and the
     * token callback default to null.
     */
    fun start(
        application: Application,
        botKey: String,
        languageCode: String = "en",
        market: String? = null,
        authTokenCallback: ((String) -> Deferred<String>)? = null
    )

    // region Notifications
    fun saveNotificationToken(token: String)
    fun handleNotification(remoteMessage: RemoteMessage)
    fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean
    // endregion

    fun launchChat(context: Context, triggerDialogueId: String? = null)
    fun callHandover(handoverListener: CallbackHandover)
    fun setNewContext(context: Map<String, String>)
    fun clearNewContext()
    fun setLanguage(languageCode: String)
    /**
     * Returns a Deferred, so callers await the resulting MessageChat; newContext is optional for
     * each message.
     */
    fun sendMessage(
        message: String,
        newContext: Map<String, String>? = null
    ): Deferred<MessageChat>

    fun displayChat(context: Context)
    fun close()
    fun endChat()
    fun triggerDialogue(id: String)
    fun clearTriggerDialog()
    fun kill()

    // region Chat capabilities

    fun handleUrl(context: Context, uri: Uri): Boolean
    fun setCustomTheme(theme: KindlyThemeColors)
    /**
     * Every colour defaults to null, so a caller can pass just some colours by name; the overload
     * above takes a whole KindlyThemeColors instead.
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

    // endregion

    // region State and events
    fun getEvents(): Flow<KindlyEvent>
    /**
     * getEvents and getState both return cold Flow types, which callers collect from a coroutine.
     */
    fun getState(): Flow<KindlyEventState>
    // endregion

    // region Properties
    var config: KindlySDKConfig
    /**
     * Backticks are needed because interface is a Kotlin keyword.
     */
    var `interface`: KindlySDKInteraction?
    var verboseLogging: Boolean
    var enableCrashReporting: Boolean
    // endregion
}
