/*
 * Renders the conversation screen's top bar with an overflow menu, and lays a feedback form over
 * it as a dimmed bottom sheet. ConversationScreenWrapper stores the tapped menu index in state,
 * and on the next composition a `when` on that index runs the action; the cancel-chat entry
 * chooses between the handover feedback form, the bot feedback form or ending the chat outright.
 * FeedbackBottomSheetWrapper reads the global Navigation flags and the trigger type, looks up the
 * matching form in LifecycleVars.settingsResponse and rejects it unless its rating, button and
 * free-form sections are all present. It then turns the form into view data and hands it to
 * FeedbackBottomSheet. Each submitted step goes to NetworkCalls.submitFeedback, and the visibility
 * flags, show counts and feedback ids all live in the shared Navigation and LifecycleVars objects.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.mapper.toMessageChat
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.components.MainChatTopBar
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.feedback.helpers.ButtonData
import no.ixvora.chatsdk.chat.presentation.feedback.helpers.PredefinedButtonsData
import no.ixvora.chatsdk.chat.presentation.feedback.helpers.SentimentData
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiItem
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelectionData
import no.ixvora.chatsdk.chat.presentation.feedback.views.TextInputData
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.settings.SettingViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.FreeFormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.PredefinedButtonsSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.RatingScaleSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SentimentDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SentimentKey
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.feedbackForm
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

private const val TAG = "FeedbackBottomSheet"

/**
 * Stateless sheet that forwards every argument unchanged to FeedbackFormView and keeps no state of
 * its own. The full-size black overlay at 40% alpha has an empty clickable with no indication, so
 * taps on the conversation behind it are swallowed and show no ripple. The sheet is dismissed only
 * when the caller stops composing it. The slide and fade specs use 300 ms tweens, and each offset
 * lambda returns the full height so the sheet moves from or to just below the bottom edge.
 */
@Composable
fun FeedbackBottomSheet(
    emojiSelectionData: EmojiSelectionData,
    predefinedButtonsData: PredefinedButtonsData,
    freeFormData: TextInputData,
    enablePredefinedButtonsStep: Boolean,
    enableFreeFormStep: Boolean,
    useSentimentButtons: Boolean,
    nextButtonTitle: String,
    backButtonTitle: String,
    submitButtonTitle: String,
    exitScreenText: String,
    onCancel: () -> Unit,
    onSubmit: (FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit
) {
    // Full-screen container with its own semantics block
    Box(modifier = Modifier.fillMaxSize().semantics(mergeDescendants = false) {}) {
        // Dimmed background overlay that absorbs taps
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.40f))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
            }
        )

        // Bottom sheet content
        AnimatedVisibility(
            visible = true,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(
                animationSpec = tween(300),
                initialOffsetY = { it }
            ) + fadeIn(),
            exit = slideOutVertically(
                animationSpec = tween(300),
                targetOffsetY = { it }
            ) + fadeOut()
        ) {
            // White panel that spans the full width and wraps its height, so the sheet is only as
            // tall as the current form step and sits at the bottom because of the BottomCenter
            // alignment above.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .background(Color.White)
            ) {
                // All step logic, navigation between steps and the final callbacks happen inside
                // FeedbackFormView; this call only passes the titles, flags and callbacks through.
                FeedbackFormView(
                    emojiSelectionData = emojiSelectionData,
                    predefinedButtonsData = predefinedButtonsData,
                    freeFormData = freeFormData,
                    enablePredefinedButtonsStep = enablePredefinedButtonsStep,
                    enableFreeFormStep = enableFreeFormStep,
                    useSentimentButtons = useSentimentButtons,
                    nextButtonTitle = nextButtonTitle,
                    backButtonTitle = backButtonTitle,
                    submitButtonTitle = submitButtonTitle,
                    exitScreenText = exitScreenText,
                    onCancel = onCancel,
                    onSubmit = onSubmit
                )
            }
        }
    }
}

/**
 * Conversation screen with the top bar, the handling of its menu actions
 * and the feedback bottom sheet overlay.
 */
@Composable
fun ConversationScreenWrapper() {
    // The value is used only in the debug log below; the sheet itself is driven by
    // FeedbackBottomSheetWrapper at the end of this function, which reads the same flag again.
    val feedbackSheetState = Navigation.showFeedbackSheet.value

    Logger.log(LogLevelEnum.DEBUG, "ConversationWrapper", "\ud83c\udfac ConversationScreenWrapper composing - feedbackSheetState: $feedbackSheetState")

    // Dependencies come from the isolated Koin container rather than a global one; each get here
    // resolves again on every composition because none of them is wrapped in remember.
    val koin = MyIsolatedKoinContext.koin
    val session: Session = koin.get()
    // collectAsState makes the bot name and avatar in the top bar recompose whenever the session's
    // current bot changes; the value is null until a bot is known, and the top bar then shows an
    // empty name.
    val currentBot by session.currentBotFlow.collectAsState()
    val context = LocalContext.current
    // Passed on to showBotFeedbackForm so that cancelling the bot feedback form can call startOver
    // before the activity is finished.
    val settingViewModel: SettingViewModel = koin.get()

    // State for menu items
    var itemMenu by remember { mutableStateOf(-1) }
    // Whether the overflow menu is open: the icon button toggles it, while a dismiss request or a
    // chosen item closes it.
    val expanded = remember { mutableStateOf(false) }
    // The message list decides the cancel-chat path: with fewer than three messages no feedback is
    // offered, and the system dialogue fields of the messages show whether a handover has taken
    // place.
    val messages by session.messages.collectAsState()
    // Read so that a handover that is started or requested right now counts the same as one
    // already recorded in the messages.
    val handoverState by session.handoverState.collectAsState()

    // Menu options
    val myUnwantedChatSettings = LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) ?: stringResource(
        id = R.string.chat_settings)
    // A language override from LanguageConfigs wins when it is non-null; only otherwise does the
    // bundled string resource supply the label. The same rule applies to the settings label just
    // above.
    val myUnwantedCancelChatOption = LanguageConfigs.getLanguage(ItemLanguage.CancelChatButton ) ?: stringResource(
        id = R.string.cancel_chat_settings)

    // The list is rebuilt on every composition, and each entry's position is the index the click
    // handler stores, so the order here must match the branches of the `when` below: 0 opens
    // settings and 1 cancels the chat.
    val menubar = mutableListOf<String>(myUnwantedChatSettings, myUnwantedCancelChatOption)

    // Add development menu options only for local builds
    if (Utils.isRunningLocally()) {
        // Index 2, which shows the bot feedback form without any of the cancel-chat checks.
        menubar.add("Feedback")
        // Index 3, which triggers a fixed dialogue id.
        menubar.add("Trigger dialogue")

        // Socket debug options
        menubar.add("Disconnect Socket Only")
        // Indices 4 to 7 are the socket actions, in the same order as branches 4 to 7 below.
        menubar.add("Reconnect Socket")
        menubar.add("Show Connection State")
        menubar.add("Full Disconnect")

        // Index 8, the last entry, which runs triggerGhostMessage.
        menubar.add("\ud83d\udc7b Trigger Ghost Message") // Ghost message for testing
    }

    // Handle menu item clicks
    when(itemMenu) {
        // The index is reset to -1 before the action, so the recomposition that this reset causes
        // does not push the settings screen a second time.
        0 -> {
            itemMenu = -1
            MainNavigationCoordinator.pushSettingsViewController()
        }
        // Cancel chat. With fewer than three messages, for example two, the chat ends at once and
        // the function returns, so neither the Scaffold nor the feedback overlay is composed in
        // that pass.
        1 -> {
            Logger.log(LogLevelEnum.VERBOSE, "FeedbackBottomSheet", "messagesCount: ${messages.size}")
            if(messages.size < 3) {
                ChatKindlySDK.endChat()
                return
            } else {
                // A handover that is under way right now: its state is STARTED or REQUESTED.
                val isHandoverActive = handoverState.state == HandoverState.STARTED || handoverState.state == HandoverState.REQUESTED
                // A handover that has already happened: a TAKEOVER system dialogue message of type
                // START or END is in the list, which stays true after the agent conversation has
                // ended.
                val hasHandover = messages.any { message ->
                    val isTakeover = (message.systemDialogueCategory == SystemDialogueCategoryType.TAKEOVER)
                    val isStartOrEn = (message.systemDialogMessageType == SystemDialogueMessageType.START || message.systemDialogMessageType == SystemDialogueMessageType.END)
                    isTakeover && isStartOrEn
                }
                // Each result holds formExists and a nullable form; the two are checked separately
                // below because a form can be reported as existing while its data is null.
                val botForm = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.BOT_CONVERSATION)
                var handOverForm = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.HANDOVER_CONVERSATION)
                // The handover form is chosen only if a handover is active or has happened, a
                // handover form is configured and it has not been shown yet in this lifecycle. The
                // show count is raised in FeedbackBottomSheetWrapper, so after one display a
                // second cancel falls through to the bot form branch.
                if((isHandoverActive || hasHandover) && handOverForm.formExists && LifecycleVars.handoverFeedbackFormShowCount <= 0){
                    val handover = handOverForm.form
                    // Requires the same three sections that FeedbackBottomSheetWrapper checks
                    // again. The empty callbacks passed here mean that any cancel or submit
                    // handling comes from the wrapper's own code rather than from this caller.
                    if(handover != null && handover.ratingScale != null && handover.predefinedButtons != null && handover.freeForm != null) {
                        Navigation.showFeedbackForm(TriggerTypeSDK.HANDOVER_CONVERSATION, {}, { _, _, _, _ -> })
                        itemMenu = -1
                    } else {
                        Logger.log(LogLevelEnum.WARNING, "FeedbackBottomSheet", "handover form configuration exists but data is incomplete, ending chat")
                        // Form missing or incomplete - end chat
                        ChatKindlySDK.endChat()
                        return
                    }

                } else {
                    // Path taken when there is no handover, or the handover form is missing or
                    // already shown: the bot form is offered, and without it the chat ends.
                    if (botForm.formExists) {
                        // A bot form that is flagged as existing but has null data ends the chat
                        // the same way as one that does not exist.
                        val bot = botForm.form ?: run {
                            ChatKindlySDK.endChat()
                            return
                        }
                        itemMenu = -1
                        // When both forms are configured, the bot form follows a handover form
                        // only if allowBotFeedbackAfterHandoverFeedback is true or the handover
                        // form has never been shown. Example: count 1 and the flag false, so no
                        // form appears, the chat is not ended and the menu tap has no visible
                        // effect.
                        if (handOverForm.formExists) {
                            if(bot.allowBotFeedbackAfterHandoverFeedback == true) {
                                showBotFeedbackForm(settingViewModel, context)
                            } else if(LifecycleVars.handoverFeedbackFormShowCount <= 0) {
                                showBotFeedbackForm(settingViewModel, context)
                            }
                        } else {
                            // Without a handover form there is nothing to coordinate with, so the
                            // bot form is shown straight away.
                            showBotFeedbackForm(settingViewModel, context)
                        }
                    } else {
                        ChatKindlySDK.endChat()
                        return
                    }
                }
            }
        }
        // LaunchedEffect(Unit) starts once when this branch enters composition; resetting the
        // index inside it makes the branch leave composition, so the bot form is requested once
        // per tap.
        2 -> {
            LaunchedEffect(Unit) {
                itemMenu = -1
                Navigation.showFeedbackForm(TriggerTypeSDK.BOT_CONVERSATION, {}, { _, _, _, _ -> })
            }
        }
        // Triggers the dialogue with this fixed id and then resets the index so the dialogue does
        // not fire again on recomposition.
        3 -> {
            ChatKindlySDK.triggerDialogue(id = "42c5e88a-7a89-4a7a-b617-e92643662bcd")
            itemMenu = -1
        }
        // Calls disconnectPusher and then shows a toast; disconnect, which branch 7 calls, is a
        // separate ChatManager method.
        4 -> {
            val chatManager = koin.get<ChatManager>()
            chatManager.disconnectPusher()
            Toast.makeText(context, "Pusher disconnected manually (socket only)", Toast.LENGTH_SHORT).show()
            itemMenu = -1
        }
        // Calls reconnectIfNeeded; the toast is shown right away, whatever that call does.
        5 -> {
            val chatManager = koin.get<ChatManager>()
            chatManager.reconnectIfNeeded()
            Toast.makeText(context, "Attempting to reconnect Pusher", Toast.LENGTH_SHORT).show()
            itemMenu = -1
        }
        // Shows kindlyConnectionState as text and the isPusherDisconnected flag in one long toast,
        // so both can be compared on screen.
        6 -> {
            val chatManager = koin.get<ChatManager>()
            val kindlyState = chatManager.kindlyConnectionState().toString()
            val pusherState = chatManager.isPusherDisconnected()
            Toast.makeText(context, "Kindly state: $kindlyState\nPusher disconnected: $pusherState", Toast.LENGTH_LONG).show()
            itemMenu = -1
        }
        // Calls disconnect on the ChatManager; the toast text calls it a full disconnect, as
        // opposed to branch 4's socket-only call.
        7 -> {
            val chatManager = koin.get<ChatManager>()
            chatManager.disconnect()
            Toast.makeText(context, "Full disconnect (socket + state)", Toast.LENGTH_SHORT).show()
            itemMenu = -1
        }
        // Adds a locally built message through triggerGhostMessage; nothing is sent over the
        // network in this branch.
        8 -> {
            triggerGhostMessage(context)
            itemMenu = -1
        }
    }

    // Only the top bar is given to the Scaffold; its content lambda is empty, and the feedback
    // overlay is composed after it so it is drawn on top.
    Scaffold(
        topBar = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top
            ) {
                // Logs on every composition of the top bar, with an empty name and "null" standing
                // in for missing bot data.
                Logger.log(LogLevelEnum.DEBUG, "MAIN_CHAT_BAR", "\ud83c\udfa8 Rendering MainChatTopBar with bot data - name: '${currentBot?.name ?: ""}', avatarURL: '${currentBot?.avatarURL ?: "null"}'")

                // The back action finishes the host only when the context is a ChatSDKActivity;
                // with any other context the safe cast gives null and the tap does nothing.
                MainChatTopBar(
                    currentBot?.name ?: "",
                    currentBot?.avatarURL,
                    { (context as? ChatSDKActivity)?.finish() }
                ) {
                    // Toggles the menu, so a second tap on the icon closes it again.
                    IconButton(onClick = {
                        expanded.value = !expanded.value
                    }) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false }
                    ) {
                        // A click closes the menu and stores the entry's index; that state change
                        // causes the recomposition in which the `when` above runs the matching
                        // action.
                        menubar.forEachIndexed { index, title ->
                            DropdownMenuItem(
                                text = { Text(title) },
                                onClick = {
                                    expanded.value = false
                                    itemMenu = index
                                }
                            )
                        }
                    }
                }
            }
        }
    ) {
    }

    // Feedback bottom sheet overlay on top of the conversation screen
    FeedbackBottomSheetWrapper()

}

/**
 * Wrapper composable for the feedback bottom sheet that uses Navigation state.
 * This composable can be placed at the root level of the conversation screen.
 */
@Composable
fun FeedbackBottomSheetWrapper() {
    // Both this flag and currentTriggerType are global Navigation fields, and the sheet is
    // composed only when the flag is true and a trigger type has been set.
    val showFeedbackSheet = Navigation.showFeedbackSheet.value
    val currentTriggerType = Navigation.currentTriggerType

    Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83c\udfaf FeedbackBottomSheetWrapper CALLED - showSheet: $showFeedbackSheet, triggerType: $currentTriggerType")

    // Debug: Track Navigation state
    Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d Navigation.showFeedbackSheet identity: ${System.identityHashCode(Navigation.showFeedbackSheet)}")
    // Logs the identity hash and value of the flag object so that the state being read can be
    // matched to the one being written elsewhere.
    Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d showFeedbackSheet.value: ${Navigation.showFeedbackSheet.value}")

    // remember keeps the config and NetworkCalls instances for as long as this wrapper stays in
    // composition, so the submit callbacks capture the same objects.
    val config = remember { MyIsolatedKoinContext.koin.get<CoreSDKConfig>() }
    val networkCalls = remember { MyIsolatedKoinContext.koin.get<NetworkCalls>() }

    Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d Condition check: showSheet=$showFeedbackSheet, triggerType=$currentTriggerType, condition=${showFeedbackSheet && currentTriggerType != null}")

    // Both conditions are needed: the flag alone does not say which form to show, and
    // currentTriggerType selects it.
    if (showFeedbackSheet && currentTriggerType != null) {
        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\u2705 Condition met - proceeding to check feedback form data")
        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d LifecycleVars.settingsResponse: ${LifecycleVars.settingsResponse != null}")
        // Null if the settings have not been loaded, if they have no feedback settings or if there
        // is no form for this trigger type; all of these take the same exit below.
        val feedbackForm = LifecycleVars.settingsResponse?.settings?.feedbackSettings?.feedbackForm(currentTriggerType)
        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d feedbackForm: ${feedbackForm != null}")

        // With no form the sheet flag is cleared and the registered cancel callback runs, so the
        // caller is told the same way as when the user cancels, but without the dismiss event or
        // the endChat of the cancel handler below.
        if (feedbackForm == null) {
            Logger.log(LogLevelEnum.WARNING, "FeedbackWrapper", "\u26a0\ufe0f Feedback form is null for $currentTriggerType, ending chat")
            // Form not available - dismiss feedback sheet and notify the cancel callback
            Navigation.showFeedbackSheet.value = false
            Navigation.feedbackOnCancel?.invoke()
            return
        }

        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d feedbackForm.ratingScale: ${feedbackForm.ratingScale != null}")
        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d feedbackForm.predefinedButtons: ${feedbackForm.predefinedButtons != null}")
        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\ud83d\udd0d feedbackForm.freeForm: ${feedbackForm.freeForm != null}")

        // A form missing any of its three sections is treated like a missing form; the sheet
        // cannot be built from partial data.
        if (feedbackForm.ratingScale == null || feedbackForm.predefinedButtons == null || feedbackForm.freeForm == null) {
            Logger.log(LogLevelEnum.WARNING, "FeedbackWrapper", "\u26a0\ufe0f Incomplete form data for $currentTriggerType, ending chat")
            Navigation.showFeedbackSheet.value = false
            Navigation.feedbackOnCancel?.invoke()
            return
        }

        // Extract form data
        Logger.log(LogLevelEnum.DEBUG, "FeedbackWrapper", "\u2705 All form data present, rendering feedback form")
        // The non-null assertions rely on the check above, which has already returned if any of
        // the three sections was null.
        val ratingScale: RatingScaleSDK = feedbackForm.ratingScale!!
        val predefinedButtons: PredefinedButtonsSDK = feedbackForm.predefinedButtons!!
        val freeForm: FreeFormSDK = feedbackForm.freeForm!!

        // Conversion from SDK data to domain data
        val emojiSelectionData = EmojiSelectionData(
            title = ratingScale.title ?: "",
            items = ratingScale.editLabels?.map { label ->
                EmojiItem(
                    imageUrl = label.image ?: "",
                    text = label.rating ?: "",
                    sentiment = label.sentiment ?: "",
                    showRating = label.showRating ?: false
                )
            } ?: emptyList(),
            ratingSystem = ratingScale.ratingSystem ?: 0
        )

        // Convert the raw sentiments to a map keyed by SentimentKey
        val predefinedButtonsData = PredefinedButtonsData(
            sentiments = predefinedButtons.rawSentiments?.mapKeys { the ->
                 SentimentKey.fromString(the.key)
            }?.mapValues { (_, value) ->
                val sentimentData = value as SentimentDataSDK
                // Each sentiment becomes a title and a list of button ids and texts, with nulls
                // turned into empty strings or lists. If two raw keys map to the same
                // SentimentKey, mapKeys keeps the last value for that key.
                SentimentData(
                    title = sentimentData.title ?: "",
                    buttons = sentimentData.buttons?.map { button ->
                        ButtonData(
                            id = button.id ?: "",
                            text = button.text ?: ""
                        )
                    } ?: emptyList()
                )
            } ?: emptyMap()
        )

        // Only the title is carried over from the free-form section; its enableStep flag is read
        // separately below.
        val freeFormData = TextInputData(
            title = freeForm.title ?: "",
        )

        // A missing flag counts as false, so a form that leaves enableStep out skips the
        // predefined button step and, on the next line, the free-form step.
        val enablePredefinedButtonsStep = predefinedButtons.enableStep ?: false
        val enableFreeFormStep = freeForm.enableStep ?: false
        val useSentimentButtons = predefinedButtons.useSentimentButtons ?: false

        // Button texts from feedbackForm (top-level properties)
        val nextButtonTitle: String = feedbackForm.nextButton ?: ""
        // Missing button titles and thank-you text become empty strings rather than falling back
        // to defaults.
        val backButtonTitle: String = feedbackForm.backButton ?: ""
        val submitButtonTitle: String = feedbackForm.sendButton ?: ""
        val exitScreenText: String = feedbackForm.thanksText ?: ""

        // Local flag that starts true each time this branch enters composition; the sheet
        // disappears when the global flag turns false and the whole branch is dropped.
        var feedbackSheetState by remember { mutableStateOf(true) }

        when (currentTriggerType) {
            // The show counts are raised in the composition body, so each recomposition while the
            // sheet is visible adds one. The checks in ConversationScreenWrapper compare them only
            // with zero, so what counts there is whether a form has been shown at all.
            TriggerTypeSDK.BOT_CONVERSATION -> LifecycleVars.botFeedbackFormShowCount += 1
            TriggerTypeSDK.HANDOVER_CONVERSATION -> LifecycleVars.handoverFeedbackFormShowCount += 1
            else -> {}
        }

        // Render the bottom sheet overlay
        Box(modifier = Modifier.fillMaxSize()) {

            // Gates the sheet on the local flag, in addition to the global flag and trigger type
            // checked above.
            if (feedbackSheetState) {
                FeedbackBottomSheet(
                    emojiSelectionData = emojiSelectionData,
                    predefinedButtonsData = predefinedButtonsData,
                    freeFormData = freeFormData,
                    enablePredefinedButtonsStep = enablePredefinedButtonsStep,
                    enableFreeFormStep = enableFreeFormStep,
                    useSentimentButtons = useSentimentButtons,
                    nextButtonTitle = nextButtonTitle,
                    backButtonTitle = backButtonTitle,
                    submitButtonTitle = submitButtonTitle,
                    exitScreenText = exitScreenText,
                    onCancel = {
                        Logger.log(LogLevelEnum.VERBOSE, "FeedbackBottomSheet", "feedback form was cancelled")

                        // clear feedback ids
                        LifecycleVars.clearFeedbackIds(currentTriggerType)

                        Navigation.showFeedbackSheet.value = false

                        // Emit dismiss feedback UI event
                        try {
                            // Cancel order: clear the feedback ids for this trigger, hide the
                            // sheet, emit the dismiss event, end the chat if allowed, then run the
                            // cancel callback. The session is looked up here, when the user
                            // cancels, not when the sheet is composed.
                            val session: Session = MyIsolatedKoinContext.koin.get()
                            // The timestamp is in seconds as a Double: for example 12345 ms
                            // becomes 12.345.
                            val dismissEventPayload = mapOf(
                                "timestamp" to (System.currentTimeMillis() / 1000.0)
                            )

                            // A missing chat id is sent as an empty string so the event can still
                            // be built.
                            val dismissEvent = KindlyEventUIAction(
                                type = KindlyUIActionType.DISMISS_FEEDBACK,
                                source = "user",
                                chatId = session.chatId ?: "",
                                value = dismissEventPayload
                            )

                            Logger.log(LogLevelEnum.VERBOSE, "FeedbackBottomSheet", "about to emit dismiss feedback UI event")
                            KindlyEventManager.emitUI(dismissEvent)
                            Logger.log(LogLevelEnum.VERBOSE, "FeedbackBottomSheet", "dismiss feedback UI event emitted successfully")
                        } catch (e: Exception) {
                            Logger.log(LogLevelEnum.ERROR, "FeedbackBottomSheet", "error in dismiss feedback UI event emission: ${e.message}")
                        }

                        // End chat session when feedback is cancelled (except for HANDOVER_CONVERSATION)
                        if (currentTriggerType != TriggerTypeSDK.HANDOVER_CONVERSATION) {
                            // Cancelling a handover form leaves the chat open; every other trigger
                            // type ends it. The cancel callback runs after endChat in both cases.
                            ChatKindlySDK.endChat()
                        }

                        // Notify the cancel callback
                        Navigation.feedbackOnCancel?.invoke()
                    },
                    onSubmit = { step, emojiData, buttonData, textData ->
                        val sessionId = config.languageCode ?: "en"
                        val ratingSystem = ratingScale.ratingSystem ?: 0
                        val triggerType = feedbackForm.triggerType ?: currentTriggerType

                        when (step) {
                            // The first step sends only the rating and sentiment, with no buttons
                            // and null free text, and nothing is sent if emojiData is null. The
                            // feedback id comes from the handover or the bot slot, picked by
                            // trigger type. Whatever is sent, Navigation.feedbackOnSubmit then
                            // receives the raw step arguments.
                            FeedbackStep.EmojiSelection -> {
                                emojiData?.let { emoji ->
                                    val feedbackId = if (triggerType == TriggerTypeSDK.HANDOVER_CONVERSATION) {
                                        LifecycleVars.handoverFeedbackId
                                    } else {
                                        LifecycleVars.botFeedbackId
                                    }

                                    // The request's languageCode is the variable named sessionId,
                                    // which holds config.languageCode or "en". Index is 1 in all
                                    // three steps, and the form's own triggerType, when set,
                                    // overrides the one from Navigation.
                                    networkCalls.submitFeedback(
                                        request = SubmitFeedbackFeedbackRequest(
                                            id = feedbackId,
                                            languageCode = sessionId,
                                            ratingSystem = ratingSystem,
                                            triggerType = triggerType,
                                            index = 1,
                                            rating = emoji.text,
                                            sentiment = emoji.sentiment,
                                            buttonsChosen = emptyList(),
                                            freeformText = null,
                                            formTitle = feedbackForm.formTitle ?: ""
                                        )
                                    ).then(EmojiFeedbackSubmitted(triggerType, sessionId, ratingSystem, emoji)).catch_(EmojiFeedbackFailureLogger)
                                }
                            }
                            // Needs both the rating and the button choice; if either is null
                            // nothing is sent. The full rating is sent again together with the
                            // chosen button titles.
                            FeedbackStep.ButtonSelection -> {
                                emojiData?.let { emoji ->
                                    buttonData?.let { buttons ->
                                        val feedbackId = if (triggerType == TriggerTypeSDK.HANDOVER_CONVERSATION) {
                                            LifecycleVars.handoverFeedbackId
                                        } else {
                                            LifecycleVars.botFeedbackId
                                        }

                                        // Success goes to a ButtonFeedbackSubmitted handler built
                                        // with the same values, and failure to
                                        // ButtonFeedbackFailureLogger, following the same
                                        // then/catch_ pattern as the other two steps.
                                        networkCalls.submitFeedback(
                                            request = SubmitFeedbackFeedbackRequest(
                                                id = feedbackId,
                                                languageCode = sessionId,
                                                ratingSystem = ratingSystem,
                                                triggerType = triggerType,
                                                index = 1,
                                                rating = emoji.text,
                                                sentiment = emoji.sentiment,
                                                buttonsChosen = buttons.titles,
                                                freeformText = null,
                                                formTitle = feedbackForm.formTitle ?: ""
                                            )
                                        ).then(ButtonFeedbackSubmitted(triggerType, sessionId, ratingSystem, emoji, buttons)).catch_(ButtonFeedbackFailureLogger)
                                    }
                                }
                            }
                            // Final step: sends the rating, the buttons and the text, with null
                            // text sent as an empty string. It still needs non-null emoji and
                            // button data, so a text reaching this step without them is not sent.
                            FeedbackStep.TextInput -> {
                                emojiData?.let { emoji ->
                                    buttonData?.let { buttons ->
                                        val freeFormText = textData ?: ""
                                        val feedbackId = if (triggerType == TriggerTypeSDK.HANDOVER_CONVERSATION) {
                                            LifecycleVars.handoverFeedbackId
                                        } else {
                                            LifecycleVars.botFeedbackId
                                        }

                                        networkCalls.submitFeedback(
                                            request = SubmitFeedbackFeedbackRequest(
                                                id = feedbackId,
                                                languageCode = sessionId,
                                                ratingSystem = ratingSystem,
                                                triggerType = triggerType,
                                                index = 1,
                                                rating = emoji.text,
                                                sentiment = emoji.sentiment,
                                                buttonsChosen = buttons.titles,
                                                freeformText = freeFormText,
                                                formTitle = feedbackForm.formTitle ?: ""
                                            )
                                        ).then(TextFeedbackSubmitted(triggerType, sessionId, ratingSystem, emoji, buttons, freeFormText)).catch_(TextFeedbackFailureLogger)
                                    }
                                }
                            }
                        }

                        // Call the original callback as well
                        Navigation.feedbackOnSubmit?.invoke(step, emojiData, buttonData, textData)
                    }
                )
            }
        }
    }
}

/**
 * Adds a local ghost message (metadata only, no UI elements) for testing.
 */
private fun triggerGhostMessage(context: Context) {
    // Builds a message on the device only and adds it both to the session's message list and to
    // the chat view model's list, then emits the message-added event; nothing is sent to the
    // server.
    Logger.log(
        LogLevelEnum.DEBUG,
        "FeedbackBottomSheet",
        "\ud83d\udc7b Triggering ghost message (metadata only, no UI elements)"
    )

    // The session supplies the chat and bot ids, and the view model receives the converted
    // message.
    val koin = MyIsolatedKoinContext.koin
    val session: Session = koin.get()
    val chatViewModel: ChatViewModel = koin.get()

    // Create unique message ID
    val messageId = UUID.randomUUID().toString()

    // Arguments are given by position, so their order must match the MessageDataSDK constructor.
    // The message uses sender "BOT", type "dialogue", a random dialogue id, the fixed title and a
    // UTC timestamp with a literal Z suffix; messageId, created above, is passed as the message's
    // id.
    val ghostMessage = MessageDataSDK(
        null,
        session.chatId,
        session.botId,
        session.chatId,
        "test",
        null,
        true,
        "BOT",
        null,
        null,
        null,
        null,
        null,
        null,
        emptyList(),
        null,
        null,
        emptyList(),
        null,
        null,
        null,
        null,
        null,
        emptyList(),
        "dialogue",
        UUID.randomUUID().toString(),
        "Ghost Message Metadata Title",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        emptyList(),
        null,
        null,
        null,
        null,
        SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.getDefault()
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
        null,
        messageId,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )

    // Convert to MessageChat and add to session
    val messageChat = ghostMessage.toMessageChat()
    // The message is added to the list held in the session's value, and the converted copy is
    // handed to the view model on the next line, so both lists contain it.
    session.messages.value.add(ghostMessage)
    chatViewModel.addMessageToList(messageChat)

    // Emit message added event
    chatViewModel.emitMessageAddedEvent()

    // The toast shows the message's id, which is the messageId created above.
    Toast.makeText(context, "Ghost message triggered: ${ghostMessage.id}", Toast.LENGTH_SHORT).show()

    // The logged count includes the ghost message just added.
    Logger.log(LogLevelEnum.DEBUG, "FeedbackBottomSheet", "\ud83d\udc7b Ghost message added to session. Message count: ${session.messages.value.size}")
    Logger.log(LogLevelEnum.DEBUG, "FeedbackBottomSheet", "\ud83d\udc7b This message should be INVISIBLE in the UI (no composables will render)")
}

/**
 * Shows the bot feedback form. Cancelling calls startOver on the settings view model and then
 * finishes the activity, which requires the context to be a ChatSDKActivity; the submit callback
 * does nothing.
 */
private fun showBotFeedbackForm(settingViewModel: SettingViewModel, context: Context) {
    Navigation.showFeedbackForm(
        TriggerTypeSDK.BOT_CONVERSATION,
        {
            settingViewModel.startOver()
            val activity = context as ChatSDKActivity
            activity.finish()
        },
        { _, _, _, _ -> }
    )
}
