/*
 * Composes the chat screen: a Scaffold whose top bar shows the current bot's name and avatar, a
 * back action and an overflow menu, with the conversation content below and the feedback bottom
 * sheet after it. The menu writes the chosen index into localDevClickedItem. On the next
 * recomposition the wrapper reads that index, resets it to -1 and acts on it: 0 opens settings,
 * and 1 ends the chat, either at once or after a feedback form that FeedbackGate picks from the
 * configured forms, the handover state and the message history. The session's bot, messages and
 * handover state are collected as Compose state, so any change to them recomposes the screen.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.components.ChatTopBarMenu
import no.ixvora.chatsdk.chat.presentation.components.HandleLocalDevMenuItem
import no.ixvora.chatsdk.chat.presentation.components.MainChatTopBar
import no.ixvora.chatsdk.chat.presentation.components.localDevMenuItems
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackBottomSheetWrapper
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.settings.SettingViewModel
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.FeedbackDecision
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.FeedbackGate
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.allowsBotFeedbackAfterHandover
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState

private const val TAG = "ConversationScreenWrapper"

@Composable
fun ConversationScreenWrapper(
) {
    // Get the feedback sheet state
    val feedbackSheetState: Boolean = Navigation.showFeedbackSheet.value
    
    Logger.log(LogLevelEnum.DEBUG, "ConversationScreenWrapper", "🎬 ConversationScreenWrapper composing - feedbackSheetState: $feedbackSheetState")
    
    val session = MyIsolatedKoinContext.koin.get<Session>()
    // Collected as state so the top bar recomposes when the session switches bots; the value is
    // null until a bot is set, and the bar then shows an empty name.
    val currentBot by session.currentBotFlow.collectAsState()
    val context = LocalContext.current
    MyIsolatedKoinContext.koin.get<SettingViewModel>()
    // A value of -1 means no menu selection is pending. ChatTopBarMenu writes into this state and
    // HandleLocalDevMenuItem receives it as well.
    val localDevClickedItem = remember { mutableStateOf(-1) }
    val messagesList by session.messages.collectAsState()
    val handoverState by session.handoverState.collectAsState()

    // Text from LanguageConfigs wins, and the bundled string resource is used only when the lookup
    // returns null.
    val chatSettingsTitle = LanguageConfigs.getLanguage(ItemLanguage.ChatSettings)
        ?: stringResource(R.string.chat_settings)
    val cancelChatTitle = LanguageConfigs.getLanguage(ItemLanguage.CancelChatButton)
        ?: stringResource(R.string.cancel_chat_settings)
    // Order matters: index 0 must be settings and index 1 cancel chat to match the branches below,
    // and local dev items are appended from index 2 on.
    val items = listOf(chatSettingsTitle, cancelChatTitle).toMutableList()
    items.addAll(localDevMenuItems())

    if (localDevClickedItem.value == 0) {
        // The selection is reset before acting so the action runs once instead of on every
        // recomposition.
        localDevClickedItem.value = -1
        MainNavigationCoordinator.pushSettingsViewController()

    } else if (localDevClickedItem.value == 1) {
        Logger.log(LogLevelEnum.VERBOSE, TAG, "messagesCount: ${messagesList.size}")
        // With fewer than three messages, for example two, the chat ends with no feedback prompt;
        // three or more go through FeedbackGate.
        if (messagesList.size < 3) {
            localDevClickedItem.value = -1
            ChatKindlySDK.endChat()
        } else {
            localDevClickedItem.value = -1
            
            // Centralized feedback logic
            val botConversationFeedback = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.BOT_CONVERSATION)
            val handoverConversationFeedback = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.HANDOVER_CONVERSATION)
            
            // A takeover counts as existing if a handover was requested at least once in this
            // lifecycle, or if any message is a TAKEOVER system dialogue of type START or END.
            val takeoverExist = LifecycleVars.hasRequestedHandoverAtLeastOnce || messagesList.any { 
                (it.systemDialogueCategory == SystemDialogueCategoryType.TAKEOVER) && 
                (it.systemDialogMessageType == SystemDialogueMessageType.START || it.systemDialogMessageType == SystemDialogueMessageType.END) 
            }
            
            // When there is no bot form, allowsBotFeedbackAfterHandover defaults to true. A
            // takeover is in progress only while the handover state is STARTED.
            val decision = FeedbackGate.decide(
                handoverConversationFormExists = handoverConversationFeedback.formExists,
                takeoverInProgress = handoverState.state == HandoverState.STARTED,
                handoverFeedbackFormShown = LifecycleVars.handoverFeedbackFormShowCount > 0,
                botConversationFormExists = botConversationFeedback.formExists,
                allowsBotFeedbackAfterHandover = botConversationFeedback.form?.allowsBotFeedbackAfterHandover ?: true,
                takeoverExist = takeoverExist
            )
            
            when (decision) {
                FeedbackDecision.SHOW_HANDOVER_FORM -> {
                    // Safety check, in case we are missing any information
                    val hasValidFeedbackForm = handoverConversationFeedback.form?.ratingScale != null &&
                        handoverConversationFeedback.form?.predefinedButtons != null &&
                        handoverConversationFeedback.form?.freeForm != null

                    // If the rating scale, predefined buttons or free form is null, the chat ends
                    // instead. The labelled return then exits the composable, so the Scaffold and
                    // bottom sheet are not emitted on this pass.
                    if (!hasValidFeedbackForm) {
                        Logger.log(LogLevelEnum.WARNING, TAG, "handover form configuration exists but data is incomplete, ending chat")
                        ChatKindlySDK.endChat()
                        return@ConversationScreenWrapper
                    }
                    
                    // The first callback runs when the handover form completes and ends the chat;
                    // step changes are ignored.
                    Navigation.showFeedbackForm(
                        TriggerTypeSDK.HANDOVER_CONVERSATION,
                        {
                            ChatKindlySDK.endChat()
                        },
                        { _, _, _, _ ->
                            // Feedback step changes need no handling here
                        }
                    )
                }
                FeedbackDecision.SHOW_BOT_FORM -> {
                    // Completing the bot form finishes the hosting activity instead of calling
                    // endChat.
                    Navigation.showFeedbackForm(
                        TriggerTypeSDK.BOT_CONVERSATION,
                        {
                            (context as ChatSDKActivity).finish() 
                        },
                        { _, _, _, _ ->
                            // Feedback step changes need no handling here
                        }
                    )
                }
                FeedbackDecision.END_CHAT_WITHOUT_FEEDBACK -> {
                    ChatKindlySDK.endChat()
                }
            }
        }
    }

    // Gets the same selection state and context; indices other than 0 and 1 are not handled above.
    HandleLocalDevMenuItem(localDevClickedItem, context)

    Scaffold(
        topBar = {
            Column(verticalArrangement = Arrangement.Top) {
                // These two values only feed the log line, and MainChatTopBar reads currentBot
                // again.
                val botName = currentBot?.name ?: ""
                val avatarURL = currentBot?.avatarURL
                Logger.log(LogLevelEnum.DEBUG, "MAIN_CHAT_BAR", "🎨 Rendering MainChatTopBar with bot data - name: '$botName', avatarURL: '$avatarURL'")
                
                // Back first tries to pop the navigation stack. Only when popCurrentViewController
                // returns false is the activity finished, and only if the context is a
                // ChatSDKActivity.
                MainChatTopBar(
                    currentBot?.name ?: "",
                    currentBot?.avatarURL,
                    onBackClick = {
                        if (!MainNavigationCoordinator.popCurrentViewController()) {
                            (context as? ChatSDKActivity)?.finish()
                        }
                    },
                    actions = {
                    ChatTopBarMenu(
                        localDevClickedItem,
                        items
                    )
                })
            }
        }
    ) { padding ->
        ConversationScreenWrapperContent(padding)
    }

    // Feedback bottom sheet
    FeedbackBottomSheetWrapper()
}
