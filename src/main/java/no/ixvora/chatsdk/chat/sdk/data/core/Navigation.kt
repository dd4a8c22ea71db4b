/*
 * Routes the chat SDK's screens from one singleton: it starts the chat activity, builds the
 * Compose navigation graph and sends the app to the web view, download preview and feedback
 * screens. setup has to run inside composition before displayWebView, because it assigns the
 * lateinit navController that displayWebView uses. Otherwise that call throws
 * UninitializedPropertyAccessException. showFeedbackForm writes the feedback flag, trigger type
 * and callbacks to shared mutable fields, then announces the sheet through the event manager.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import java.net.URLDecoder
import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.downloadpreview.DownloadPreviewScreen
import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackStep
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.navigation.NavigationItem
import no.ixvora.chatsdk.chat.sdk.data.entity.Format
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK

/**
 * The object keeps a Context in a static field, which lint would otherwise flag as a leak.
 */
@SuppressLint("StaticFieldLeak")
internal object Navigation {
    private val TAG = "Navigation"

    /**
     * Set on each displayChat call and kept until the next one replaces it.
     */
    var context: Context? = null

    /**
     * Reading this before setup has assigned it throws.
     */
    lateinit var navController: NavHostController
    /**
     * Held as Compose state so composables that read it recompose when setup changes the value.
     */
    var navigationBarPadding: MutableState<Dp> = mutableStateOf(0.dp)


    fun displayChat(context: Context) {
        this.context = context
        val intent = Intent(context, ChatSDKActivity::class.java)
        // A non-Activity context, such as an Application, can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK. Android throws without it.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun displayWebView(urlStr: String) {
        // Everything above Conversation is popped, but Conversation itself stays. launchSingleTop
        // stops a second copy of the web view from stacking when it is already on top.
        navController.navigate(NavigationItem.WebViewScreen.createRoute(urlStr)) {
            launchSingleTop = true
            restoreState = true
            popUpTo(NavigationItem.Conversation.route) { inclusive = false }
        }
    }

    fun displayDownloadPreview(url: String, format: String) {
        // The string is lowercased before the lookup, so only enum constants with lowercase names
        // can match. Any other value throws IllegalArgumentException to the caller.
        val format = Format.valueOf(format.lowercase())
        MainNavigationCoordinator.pushDownloadPreviewViewController(url, format)
    }

    /**
     * Compose state, so setting it to true makes observers show the sheet.
     */
    var showFeedbackSheet = mutableStateOf(false)

    var currentTriggerType: TriggerTypeSDK? = null

    var feedbackOnCancel: (() -> Unit)? = null

    var feedbackOnSubmit: ((FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit)? = null

    fun showFeedbackForm(
        triggerType: TriggerTypeSDK,
        onCancel: (() -> Unit)? = null,
        onSubmit: ((FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit)? = null
    ) {
        Logger.log(LogLevelEnum.VERBOSE, TAG, "show feedback form for trigger type: $triggerType")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "triggerType name: ${triggerType.name}")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "triggerType string: $triggerType")
        // The trigger type and callbacks are stored before the flag flips, so they are already in
        // place when the sheet appears.
        currentTriggerType = triggerType
        feedbackOnCancel = onCancel
        feedbackOnSubmit = onSubmit
        showFeedbackSheet.value = true
        try {
            // A missing Session or a failed emit is only logged. By then the sheet flag has
            // already been set.
            val session = MyIsolatedKoinContext.koin.get<Session>()
            // With no chat id, the event carries an empty string.
            val chatId = session.chatId ?: ""
            val programmaticUIEvent = KindlyEventUIAction(
                type = KindlyUIActionType.SHOW_FEEDBACK,
                source = "programmatic",
                chatId = chatId,
                value = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "feedbackType" to "RATING_SCALE"
                )
            )

            Logger.log(
                LogLevelEnum.VERBOSE,
                tag = "Navigation",
                message = "about to emit show feedback UI event"
            )
            KindlyEventManager.emitUI(programmaticUIEvent)
            Logger.log(
                LogLevelEnum.VERBOSE,
                tag = "Navigation",
                message = "show feedback UI event emitted successfully"
            )
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilder("error in show feedback UI event emission: "),
                Logger,
                LogLevelEnum.ERROR,
                TAG
            )
        }
    }

    @Composable
    fun setup(navController: NavHostController, navigationBarPadding: Dp = 0.dp) {
        // The controller is stored before the coordinator and graph use it, so display calls made
        // from now on find it set.
        this.navController = navController
        this.navigationBarPadding.value = navigationBarPadding

        MainNavigationCoordinator.initialize(navController)

        NavHost(
            navController = navController,
            startDestination = NavigationItem.Conversation.route
        ) {
            composable(NavigationItem.ImageDetails.route) {
                ComposableSingletonsNavigation.ImageDetailsDestination(this, it)
            }
            composable(NavigationItem.SettingsScreen.route) { ComposableSingletonsNavigation.SettingsDestination(this, it) }
            composable(NavigationItem.LanguageScreen.route) { ComposableSingletonsNavigation.LanguageDestination(this, it) }
            composable(NavigationItem.Conversation.route) {
                ComposableSingletonsNavigation.ConversationDestination(this, it)
            }
            composable(NavigationItem.WebViewScreen.route) { ComposableSingletonsNavigation.WebDestination(this, it) }
            composable(NavigationItem.DownloadPreview.route) { navBackStackEntry ->
                val url = navBackStackEntry.arguments?.getString("url")
                val formatString = navBackStackEntry.arguments?.getString("format")
                // If either route argument is missing, this destination renders nothing.
                if (url != null && formatString != null) {
                    val decodedUrl = URLDecoder.decode(url, "UTF-8")
                    // Uses the same lowercase lookup as displayDownloadPreview, so an unmatched
                    // format throws during composition.
                    val format = Format.valueOf(formatString.lowercase())
                    DownloadPreviewScreen(navController, format)
                }
            }
            composable(NavigationItem.FeedbackForm.route) { ComposableSingletonsNavigation.TriggerTypeDestination(this, it) }
        }
    }
}
