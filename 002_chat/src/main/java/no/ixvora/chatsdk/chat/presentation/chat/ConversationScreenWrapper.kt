/*
 * Composable chat screen that collects the session's current bot, message list and handover state,
 * builds a top-bar menu, and reacts to the chosen menu index held in selectedOption as it
 * composes. Choosing cancel either ends the chat at once or opens a handover or bot feedback form.
 * Which one depends on message count, handover or takeover status, which feedback forms exist and
 * how often the handover form has been shown. The Scaffold hosts the top bar and the conversation
 * content, and the feedback bottom sheet wrapper is composed after it.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.components.ChatTopBarMenu
import no.ixvora.chatsdk.chat.presentation.components.MainChatTopBar
import no.ixvora.chatsdk.chat.presentation.components.HandleLocalDevMenuItem
import no.ixvora.chatsdk.chat.presentation.components.localDevMenuItems
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackBottomSheetWrapper
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState

private const val TAG = "ConversationScreenWrapper"

@Composable
fun ConversationScreenWrapper() {
    // Read only for the debug log line below.
    val feedbackSheetState = Navigation.showFeedbackSheet.value
    Logger.log(
        LogLevelEnum.DEBUG,
        TAG,
        "\uD83C\uDFAC ConversationScreenWrapper composing - feedbackSheetState: $feedbackSheetState"
    )
    val currentBot = SDKDependencies.session.currentBotFlow.collectAsState()
    val context = LocalContext.current
    // Invoked on every composition of this function.
    SDKDependencies.createSettingViewModel()
    // Holds the index of the chosen menu entry, with -1 meaning nothing is chosen. The menu writes
    // it and the when block below consumes it, so each branch resets it to keep a recomposition
    // from handling the same choice again.
    val selectedOption = remember { mutableStateOf(-1) }
    val messages = SDKDependencies.session.messages.collectAsState()
    val handoverState = SDKDependencies.session.handoverState.collectAsState()

    // Index 0 is settings and index 1 is cancel chat, matching the when branches. Each label uses
    // the configured language text and falls back to the string resource when that text is null.
    val localDevOptions =
        mutableListOf(
            LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) ?: stringResource(R.string.chat_settings),
            LanguageConfigs.getLanguage(
                ItemLanguage.CancelChatButton,
            ) ?: stringResource(R.string.cancel_chat_settings)
        )
    // Dev items take indices 2 and up, and the same selectedOption is passed to
    // HandleLocalDevMenuItem.
    localDevOptions.addAll(localDevMenuItems())

    when (selectedOption.value) {
        0 -> { // Settings
            selectedOption.value = -1
            MainNavigationCoordinator.pushSettingsViewController()
        }

        1 -> { // Cancel chat
            Logger.log(LogLevelEnum.VERBOSE, TAG,  "messagesCount: ${messages.value.size}" )
            // With fewer than three messages, for example two, the chat ends with no feedback
            // form, and the return skips building the rest of the screen.
            if (messages.value.size < 3) {
                selectedOption.value = -1
                ChatKindlySDK.endChat()
                return
            } else {
                val isHandoverActive = handoverState.value.state == HandoverState.STARTED || handoverState.value.state == HandoverState.REQUESTED
                // Any message with TAKEOVER category and a START or END type counts, so a takeover
                // that has already ended still qualifies for handover feedback.
                val takeoverExistsInMessages = messages.value.any { messageDataSDK  ->
                    (messageDataSDK.systemDialogueCategory == SystemDialogueCategoryType.TAKEOVER) && (messageDataSDK.systemDialogMessageType == SystemDialogueMessageType.START || messageDataSDK.systemDialogMessageType == SystemDialogueMessageType.END) }

                val botFeedbackSettingsData = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.BOT_CONVERSATION)
                val haOverFeedbackSettingsData = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.HANDOVER_CONVERSATION)
                // The handover form needs three things: an active handover or a takeover, an
                // existing handover form, and a show count of zero or less. A count of 1 falls
                // through to the bot-form branch.
                if ((isHandoverActive || takeoverExistsInMessages) && haOverFeedbackSettingsData.formExists && LifecycleVars.handoverFeedbackFormShowCount <= 0) {
                    // Check if handover feedback form data is fully initialized
                    val haOverFeedbackSettings = haOverFeedbackSettingsData.form
                    // Rating scale, predefined buttons and free-form settings must all be
                    // non-null. Otherwise a warning is logged and the chat ends.
                    if (haOverFeedbackSettings != null &&
                        haOverFeedbackSettings.ratingScale != null &&
                        haOverFeedbackSettings.predefinedButtons != null &&
                        haOverFeedbackSettings.freeForm != null) {
                        // Only show handover form if all data is properly initialized
                        Navigation.showFeedbackForm(TriggerTypeSDK.HANDOVER_CONVERSATION,
                            {
                                // Passed as the first callback, this ends the chat. The submission
                                // callback that follows does nothing.
                                ChatKindlySDK.endChat()
                            },
                        { ratingOption, ratingLabel, predefinedAnswer, freeText ->
                            // TODO: Handle the rating form submission
                        })
                        selectedOption.value = -1 // Reset selection after handling
                    } else {
                        // Log that handover form data is incomplete
                        Logger.log(
                            LogLevelEnum.WARNING,
                            TAG,
                            "handover form configuration exists but data is incomplete, ending chat"
                        )
                        ChatKindlySDK.endChat()
                        return
                    }
                } else if (botFeedbackSettingsData.formExists) {
                    selectedOption.value = -1 // Reset selection after handling
                    val botFeedbackSettings = botFeedbackSettingsData.form
                    // formExists can be true while the form is null, and in that case the chat
                    // simply ends.
                    if (botFeedbackSettings == null) {
                        ChatKindlySDK.endChat()
                        return
                    }

                    // When a handover form also exists, the bot form is shown if
                    // allowBotFeedbackAfterHandoverFeedback is true, or otherwise only while the
                    // handover show count is zero or less. With the flag false and a count of 1,
                    // no form opens and the chat stays open.
                    if (haOverFeedbackSettingsData.formExists) {
                        if (botFeedbackSettings.allowBotFeedbackAfterHandoverFeedback == true){
                            showBotFeedbackForm(context)
                        } else {
                            if (LifecycleVars.handoverFeedbackFormShowCount <= 0) {
                                showBotFeedbackForm(context)
                            }
                        }
                    } else {
                        showBotFeedbackForm(context)
                    }
                } else {
                            // No usable feedback form applies, so the chat ends without one.
                            ChatKindlySDK.endChat()
                            return
                }
            }

        }
    }

    HandleLocalDevMenuItem(
        selectedOption = selectedOption,
        context = context
    )
    Scaffold(
        topBar = {
            Column(verticalArrangement = Arrangement.Top) {
                // An empty title is shown when there is no current bot, and the avatar URL stays
                // null.
                val botName = currentBot.value?.name ?: ""
                val botAvatarUrl = currentBot.value?.avatarURL

                Logger.log(
                    LogLevelEnum.DEBUG,
                    "MAIN_CHAT_BAR",
                    "\uD83C\uDFA8 Rendering MainChatTopBar with bot data - name: '$botName', avatarURL: '${botAvatarUrl ?: "null"}'"
                )

                // Back first asks the coordinator to pop its top view. Only if that returns false
                // does it finish the activity, and the safe cast does nothing when the context is
                // not a ChatSDKActivity.
                MainChatTopBar(
                    title = botName,
                    avatarUrl = botAvatarUrl,
                    onBackClick = {
                        // Handle back navigation - delegate to MainNavigationCoordinator first
                        val poppedSuccessfully = MainNavigationCoordinator.popCurrentViewController()

                        if (!poppedSuccessfully) {
                            // If coordinator didn't handle it, handle primary flow back
                            (context as? ChatSDKActivity)?.finish()
                        }
                    },
                    actions = {
                        ChatTopBarMenu(
                            selectedOption = selectedOption,
                            options = localDevOptions
                        )
                    }
                )
            }
        }
    ) { padding ->
        ConversationScreenWrapperContent(padding)
    }

    // Composed after the Scaffold in the same parent, every time this screen composes.
    FeedbackBottomSheetWrapper()
}

/**
 * The close callback uses a hard cast, so the context must be a ChatSDKActivity or the cast throws
 * when the form closes.
 */
private fun showBotFeedbackForm(context: Context) {
    Navigation.showFeedbackForm(
        TriggerTypeSDK.BOT_CONVERSATION,
        {
            // Close the chat activity
            (context as ChatSDKActivity).finish()
        }, { ratingOption, ratingLabel, predefinedAnswer, freeText ->
            // TODO: Handle the bot rating form submission
        })
}
