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

/**
 * The main interface for managing interactions with the Kindly SDK.
 */
interface EntryPoint {

    /**
     * A listener for SDK interactions.
     */
    var `interface`: KindlySDKInteraction?

    /**
     * Indicates whether crash reporting should be enabled.
     */
    var enableCrashReporting: Boolean

    /**
     * Indicates whether verbose logging should be enabled.
     */
    var verboseLogging: Boolean

    /**
     * The configuration object for the SDK.
     */
    var config: KindlySDKConfig

    /**
     * Flow that emits the SDK state
     */
    val state: Flow<KindlyEventState>

    /**
     * Flow that emits SDK events
     */
    val events: Flow<KindlyEvent>

    /**
     * Start the Kindly SDK with the given configuration.
     *
     * @param application The Android Application instance
     * @param botKey Your Kindly bot key
     * @param languageCode Optional language code (default: "en")
     * @param market The market code
     * @param authTokenProvider Preferred provider for auth tokens.
     * @param authTokenCallback **Deprecated** — kept for backward compat. Use
     *   [authTokenProvider] instead.
     * @param authCredentialsProvider Provider for auth credentials.
     */
    fun start(
        application: Application,
        botKey: String,
        languageCode: String = "en",
        market: String,
        authTokenProvider: KindlyAuthTokenProvider? = null,
        authTokenCallback: ((chatId: String) -> Deferred<String?>)? = null,
        authCredentialsProvider: KindlyAuthCredentialsProvider? = null,
    )

    /**
     * Manually authenticate.
     */
    fun authenticate(): Deferred<Unit>

    /**
     * Manually deauthenticate.
     */
    fun deauthenticate(): Deferred<Unit>

    /**
     * Launches a fullscreen chat dialog.
     *
     * @param context The android context
     * @param triggerDialogueId The initial message that will start the new chat.
     * Example "inquiry=contact" or "action=claims"
     */
    fun launchChat(context: Context, triggerDialogueId: String? = null)

    /**
     * Calls a handover to a human agent.
     *
     * @param handoverListener A listener for handover availability events
     */
    fun callHandover(handoverListener: CallbackHandover)

    /**
     * Sets a hidden context on the bot that can be used to trigger specific dialogues.
     */
    fun setNewContext(context: Map<String, String>)

    /**
     * Clears currently set hidden context from the bot.
     */
    fun clearNewContext()

    /**
     * Sends a message to the bot.
     */
    fun sendMessage(message: String, newContext: Map<String, String>? = null): Deferred<MessageChat>

    /**
     * Displays the latest previously started chat.
     *
     * @param context The android context
     */
    fun displayChat(context: Context)

    /**
     * Closes the SDK.
     */
    fun close()

    /**
     * Ends the current chat conversation.
     */
    fun endChat(): Deferred<Unit>

    /**
     * Kills all data in the SDK.
     */
    fun kill(): Deferred<Unit>

    /**
     * Starts a dialog based on the triggerDialogueId.
     */
    fun triggerDialogue(id: String)

    /**
     * Clears the trigger dialog.
     */
    fun clearTriggerDialog()

    /**
     * Handles a URL (for example from a notification).
     * @return true if the URL was handled by the SDK.
     */
    fun handleUrl(context: Context, uri: Uri): Boolean

    /**
     * Saves a push notification token.
     *
     * @param token The push notification token
     */
    fun saveNotificationToken(token: String)

    /**
     * Handles a Kindly push notification.
     * @param remoteMessage The remote message to handle
     */
    fun handleNotification(remoteMessage: RemoteMessage)

    /**
     * Checks if a RemoteMessage is from Kindly.
     */
    fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean

    /**
     * Sets a custom theme with the provided colors.
     * @param theme The custom theme colors
     */
    fun setCustomTheme(theme: KindlyThemeColors)

    /**
     * Sets a custom theme with individual color parameters.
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

    /**
     * Clears the custom theme and reverts to the default theme.
     */
    fun clearCustomTheme()

    /**
     * Sets the language for the SDK.
     * @param languageCode The language code (e.g., "en", "fr", "de", "no")
     */
    fun setLanguage(languageCode: String)
}
