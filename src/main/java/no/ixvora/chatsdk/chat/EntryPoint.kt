/*
 * Declares the chat SDK's public contract. Host apps tune it through mutable properties, observe
 * it through two flows, one of events and one of states, and drive it with calls. These calls
 * start, open, close and end the chat, trigger dialogues, route links and push messages, and set
 * its colors.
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
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.presentation.theme.KindlyThemeColors

/* CHAT SDK
entry point for interacting with chat functionality (start / kill etc)
 */
interface EntryPoint {

    /**
     * The name is a Kotlin keyword, so every reference to this property must wrap it in backticks.
     */
    var `interface`: KindlySDKInteraction?

    var enableCrashReporting: Boolean

    var verboseLogging: Boolean

    var config: KindlySDKConfig

    val events: Flow<KindlyEvent>

    val state: Flow<KindlyEventState>

    /**
     * Only the Application and bot key are required. The language falls back to "en", and the
     * optional token callback returns a Deferred, so a token can be produced asynchronously.
     */
    fun start(application: Application,
              botKey: String,
              languageCode: String = "en",
              authTokenCallback: ((String) -> Deferred<String>)? = null
    )

    fun launchChat(context: Context, triggerDialogueId: String? = null)

    fun callHandover(handoverListener: CallbackHandover)

    fun setNewContext(context: Map<String, String>)

    fun clearNewContext()

    fun displayChat(context: Context)

    fun close()

    fun endChat()

    fun kill()

    fun triggerDialogue(id: String)

    fun clearTriggerDialog()

    fun handleUrl(context: Context, uri: Uri): Boolean

    fun saveNotificationToken(token: String)

    fun handleNotification(remoteMessage: RemoteMessage)

    fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean

    fun setCustomTheme(theme: KindlyThemeColors)

    /**
     * Every color defaults to null, so callers can pass just the colors they care about by name
     * instead of building a KindlyThemeColors.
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
        maintenanceHeaderBackground: Color? = null
    )

    fun clearCustomTheme()

    fun setLanguage(languageCode: String)
}
