/*
 * Renders the chat conversation screen as one composable that builds the visible rows, status bar,
 * handover handling, compliance banner, confirmation dialog and input field from the UI state, the
 * session and shared SDK state. Incoming messages are expanded into bubble rows, a typing
 * placeholder is appended while the model reports typing, and new messages auto-scroll the list to
 * the last real row. Handover state read from the session drives both a priority-1 status bar
 * entry and, while waiting, a possible feedback form before the state is forced to ENDED.
 * Compliance display depends on settings, a welcome page check and global LifecycleVars flags,
 * which the banner's accept callback updates so later checks fail. Pending actions on the state
 * are handled once and then cleared through the model.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.common.bubbleSegments
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.presentation.chat.Action
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.handover.EndHandoverConfirmation
import no.ixvora.chatsdk.chat.presentation.compliancebanner.ComplianceBanner
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView

/**
 * Logger tag for the handover, auto-scroll and feedback-form logs; the compliance logs pass the
 * plain string "Conversation" instead.
 */
private val tag = no.ixvora.chatsdk.chat.core.LoggerEnum(
    "ConversationScreen"
)

/**
 * Draws the conversation for a messages state: `state` supplies the message list and any pending
 * action, `model` receives all user callbacks, `session` supplies handover state, raw messages and
 * the input-hidden flag, and `onSuggestion` is forwarded unchanged to every bubble.
 */
@Composable
fun DrawChatList(
    state: ConversationUiState.MessagesState,
    model: ChatViewModel,
    session: Session,
    onSuggestion: (String) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the snackbar host below keeps the same host state across recompositions.
    var snackbarHostState = remember { SnackbarHostState() }
    val handoverState = session.handoverState.collectAsState()
    // Both flags are remembered UI state: they survive recomposition but reset to false when the
    // composable leaves and re-enters composition.
    val showComplianceBanner = remember { mutableStateOf(false) }
    val showEndHandoverDialog = remember { mutableStateOf(false) }

    // SideEffect runs after every successful recomposition, so this logs the banner flag each time
    // the screen redraws.
    SideEffect {
        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🔄 showComplianceBanner state = ${showComplianceBanner.value}")
    }

    // Track scroll position for analytics
    var lastScrollOffset = remember { mutableStateOf(0) }
    // Holds the time of the last tracked scroll event, starting at composition time, so the first
    // scroll is only tracked after 500 ms have passed since composition.
    var lastScrollTimestamp = remember { mutableStateOf(System.currentTimeMillis()) }

    val context = LocalContext.current
    val view = LocalView.current
    val statusBarViewModel: StatusBarViewModel = SDKDependencies.statusBarViewModel
    val statusBarData = statusBarViewModel.statusBarManager.collectAsState()
    val networkCall = SDKDependencies.networkCalls
    // Insertion-ordered set kept across recompositions; it is a plain collection rather than
    // Compose state, so changing it never triggers recomposition.
    val pendingReadMessages = remember { LinkedHashSet<String>() }

    // Restarts whenever the message list value changes, so the set is emptied for each new list.
    LaunchedEffect(state.messageListType) {
        // Reset the pending messages state when message list changes
        pendingReadMessages.clear()
    }

    val isTyping = model.typingIndicatorVisible.collectAsState()
    // Rebuilt only when the message list changes; each message may expand into several rows
    // through bubbleSegments, and row order follows message order.
    val messages = remember(state.messageListType) {
        buildList {
            for (msg in state.messageListType) addAll(bubbleSegments(msg))
        }
    }
    // Append a typing-indicator placeholder bubble as a pseudo-message when visible.
    val displayMessages = if (isTyping.value) {
        // The placeholder is appended after all real rows, so it is always the bottom row, while
        // `messages` itself never contains it.
        messages + rememberTypingPlaceholder()
    } else messages

    // Reading these in composition makes the screen recompose on scroll, which is what feeds new
    // keys into the scroll-tracking effect below.
    val currentPosition = scrollState.firstVisibleItemIndex
    val currentOffset = scrollState.firstVisibleItemScrollOffset

    // Track scroll behavior for analytics with rate limiting
    LaunchedEffect(currentPosition, currentOffset) {
        // Treats each item as 1000 px tall; for example first visible index 3 with offset 200
        // gives 3200.
        val currentScrollY = currentPosition * 1000 + currentOffset // Rough approximation
        val timeSinceLastScroll = System.currentTimeMillis() - lastScrollTimestamp.value

        // Only track if there's a meaningful scroll and it's been at least 500ms
        if (timeSinceLastScroll >= 500 && abs(currentScrollY - lastScrollOffset.value) > 50) {
            // Direction compares against the previous baseline, which may come from an untracked
            // run, not from the last tracked event.
            val direction = if (currentScrollY > lastScrollOffset.value) "down" else "up"
            MetricsService.trackScroll("chat", direction)
            // Only tracked events reset the timer, so untracked small scrolls do not delay the
            // next report.
            lastScrollTimestamp.value = System.currentTimeMillis()
        }

        // Updated on every run, tracked or not, so each comparison is against the immediately
        // preceding scroll position.
        lastScrollOffset.value = currentScrollY
    }

    // Keyed on the model, so the collector lives as long as this model instance stays in
    // composition; each error is shown as a short toast of its toString text.
    LaunchedEffect(model) {
        model.errorEventFlow.collect { error ->
            Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    // Snapshot used to build the handover view; the remember keys below read the same state
    // object.
    val handoverStateData = handoverState.value
    // A new HandoverStateView is created only when the state, agent name, queue position or wait
    // estimate changes; its end callback opens the end-handover confirmation.
    val handoverView = remember(
        handoverState.value.state,
        handoverState.value.model?.name,
        handoverState.value.model?.handoverQueuePosition,
        handoverState.value.model?.handoverWaitTimeEstimate,
    ) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "creating NEW HandoverStateView:")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - state: ${handoverState.value.state}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - agentName: ${handoverState.value.model?.name}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - queuePosition: ${handoverState.value.model?.handoverQueuePosition}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - waitTime: ${handoverState.value.model?.handoverWaitTimeEstimate}")
        HandoverStateView(
            handoverStateData.state,
            handoverStateData.model?.name,
            handoverStateData.model?.handoverQueuePosition,
            handoverStateData.model?.handoverWaitTimeEstimate,
            {
                showEndHandoverDialog.value = true
            }
        )
    }

    // Whenever the state or view changes, onDispose first clears priority 1, then the block
    // re-adds the view only for CONNECTED or WAITING, so priority 1 holds at most this handover
    // view.
    DisposableEffect(handoverStateData.state, handoverView) {
        if (handoverState.value.state == HandoverState.CONNECTED || handoverState.value.state == HandoverState.WAITING) {
            statusBarViewModel.showStatusBar(handoverView, priority = 1)
        } else {
            statusBarViewModel.removeStatusBarsByPriority(1)
        }

        // Also removes the entry when the screen leaves composition, so the handover bar does not
        // outlive the conversation.
        onDispose {
            statusBarViewModel.removeStatusBarsByPriority(1)
        }
    }

    // Remembered against focus manager, context and view so the same lambda is reused; its Boolean
    // result is whatever hideSoftInputFromWindow returns.
    val hideKeyboard: () -> Boolean = remember(focusManager, context, view) {
        {
            // Focus is cleared first so the text field does not immediately request the keyboard
            // again.
            focusManager.clearFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the root view's window token and falls back to this view when no root view is
            // available.
            val windowToken = (view.rootView ?: view).windowToken
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    val isInputFieldHidden = session.inputFieldHiddenFlow.collectAsState()
    // Reacts only to changes of the flag; when it becomes true the keyboard is dismissed, and
    // becoming false does nothing here.
    LaunchedEffect(isInputFieldHidden.value) {
        if (isInputFieldHidden.value) hideKeyboard()
    }

    // Show compliance banner as system message when enabled
    LaunchedEffect(Unit) {
        Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "🎬 LaunchedEffect(Unit) triggered - checking if compliance banner should be shown")
        // Language settings are looked up by the cached language code, falling back to "en" both
        // for a missing code and for a language with no entry.
        val languageCode = no.ixvora.chatsdk.chat.core.SDKDependencies.cacheSettings.languageCode ?: "en"
        val complianceSettings = no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.settingsResponse?.settings?.complianceSettings
        val languageSettings = complianceSettings?.languageSettings?.get(languageCode) ?: complianceSettings?.languageSettings?.get("en")
        val isEnabled = languageSettings?.enabled == true
        val requireAgreement = languageSettings?.requireAgreement == true
        val welcomePage = no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.settingsResponse?.welcomePage
        // A welcome page counts only when its type is non-null and not "NONE"; any welcome page
        // suppresses both compliance paths below.
        val hasWelcomePage = welcomePage?.type != null &&
            welcomePage.type != "NONE"

        Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "🔍 Compliance check: enabled=$isEnabled, required=$requireAgreement")
        Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "🔍 Lifecycle vars: hasShownComplianceBanner=${no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasShownComplianceBanner}, hasAcceptedCompliance=${no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasAcceptedCompliance}")
        Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "🔍 Welcome page shown: hasShownWelcomePage=${no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasShownWelcomePage}")
        Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "🔍 Welcome page available: $hasWelcomePage")

        // Show modal banner for mandatory agreement
        if (isEnabled && requireAgreement && !no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasShownComplianceBanner && !no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasAcceptedCompliance && !hasWelcomePage) {
            Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "✅ CONDITIONS MET - showing compliance banner")
            showComplianceBanner.value = true
        }
        // Show optional system message (no modal)
        else if (isEnabled && !requireAgreement && !no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasShownComplianceBanner && !hasWelcomePage) {
            Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "✅ CONDITIONS MET - adding optional compliance system message (no revoke)")
            SDKDependencies.chatViewModel.addComplianceSystemMessage(false)
            Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "✅ Optional compliance system message added")
        } else {
            Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "❌ CONDITIONS NOT MET - NOT showing compliance banner or message")
        }
    }

    // Listen for compliance banner trigger events
    val shouldShowBanner = model.showComplianceBannerFlow.collectAsState()
    // A true value from the model opens the banner; a false value never closes it, since only the
    // accept callback clears the local flag.
    LaunchedEffect(shouldShowBanner.value) {
        if (shouldShowBanner.value) {
            showComplianceBanner.value = true
        }
    }

    val modifier = Modifier.fillMaxSize()
    // Uses the stored agent picture unless it is blank, then the current bot's avatar, and finally
    // an empty string.
    val currentAgentPic = model.store.agentPic.ifBlank { session.currentBot?.avatarURL ?: "" }
    // imePadding on the outer box lifts the whole screen, input field included, above the soft
    // keyboard.
    Box(
        modifier = modifier
            .imePadding()
    ) {
        // Bottom arrangement keeps a short conversation next to the input field; tapping empty
        // space hides the keyboard with no ripple.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
                // With the input field hidden nothing else keeps content above the navigation bar
                .then(if (isInputFieldHidden.value) Modifier.navigationBarsPadding() else Modifier)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { hideKeyboard() },
            verticalArrangement = Arrangement.Bottom,
        ) {
            // The status bar stack is drawn first, above the messages, and includes the handover
            // view registered above.
            statusBarData.value.StatusBarStack()
            Logger.log(
                LogLevelEnum.DEBUG,
                no.ixvora.chatsdk.chat.core.LoggerEnum.misc,
                "🖼️ UI: Received ${displayMessages.size} messages to render"
            )
            // Logs every row, including message text, on each recomposition of this column.
            displayMessages.forEachIndexed { index, msg ->
                Logger.log(
                    LogLevelEnum.DEBUG,
                    no.ixvora.chatsdk.chat.core.LoggerEnum.misc,
                    "🖼️ UI: Message[$index] ID: ${msg.id}, text: '${msg.message}', fromBot: ${msg.fromBot}"
                )
            }
            // Handover transitions are decided during composition: ENDED and CONNECTED leave the
            // state alone, WAITING may show a feedback form, and any other state is forced to
            // ENDED.
            when (handoverState.value.state) {
                HandoverState.ENDED -> {}
                HandoverState.CONNECTED -> {}
                HandoverState.WAITING -> {
                    // When no HANDOVER_CONVERSATION form exists in settings, WAITING is left
                    // unchanged.
                    val showAfterChatAction = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.HANDOVER_CONVERSATION)
                    if (showAfterChatAction.formExists) {
                        // Collected only inside this branch, so the session message flow is
                        // observed only while waiting with a form configured.
                        val sessionMessages = session.messages.collectAsState()
                        // first check if takeover has a start message
                        val startTakeoverMessage =
                            sessionMessages.value.indexOfLast {
                                it.systemDialogueCategory == SystemDialogueCategoryType.TAKEOVER && it.systemDialogMessageType == SystemDialogueMessageType.START
                            }
                        if (startTakeoverMessage != -1) {

                            // Counts messages after the start; for example 10 messages with the
                            // start at index 6 leaves 3, enough to show the form if it has not yet
                            // been shown in this lifecycle.
                            if (sessionMessages.value.size - (startTakeoverMessage + 1) >= 3 && LifecycleVars.handoverFeedbackFormShowCount <= 0) { // If there are enough messages after takeover start
                                // Keyed on the handover state, so the effect starts once per
                                // WAITING value; after a 2 s pause it sets ENDED before requesting
                                // the form.
                                LaunchedEffect(handoverState.value.state) {
                                    delay(2000)
                                    session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)

                                    Navigation.showFeedbackForm(
                                        TriggerTypeSDK.HANDOVER_CONVERSATION,
                                        {},
                                        { _, _, _, _ ->
                                            LifecycleVars.handoverFeedbackFormShowCount++
                                        },
                                    )
                                }
                            } else {
                                // Without enough messages, or once the form has been shown,
                                // WAITING is ended at once with no form.
                                LaunchedEffect(handoverState.value.state) {
                                    session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                                }
                                Logger.log(tag, "Won't start feedback form, not enough messages after takeover start")
                            }
                        } else {
                            // With a form configured but no takeover start message, WAITING is
                            // also ended at once.
                            LaunchedEffect(handoverState.value.state) {
                                session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                            }
                            Logger.log(tag, "No takeover start message found")
                        }
                    } // If no takeover feedback form to show in settings, just continue
                }
                else -> {
                    // Covers every state other than ENDED, CONNECTED and WAITING, setting ENDED
                    // once per distinct state value.
                    LaunchedEffect(handoverState.value.state) {
                        session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                    }
                }
            }
            // With no rows neither the list nor its auto-scroll effect is composed, leaving only
            // the status bar and input field.
            if (displayMessages.isEmpty()) {
            } else {
                // weight(1f) takes the space left in the column, and wrapContentHeight(Bottom)
                // keeps a short list pinned to the bottom of that space.
                LazyColumn(
                    modifier = Modifier
                        .background(Color.Transparent)
                        .fillMaxWidth()
                        .weight(1f)
                        .wrapContentHeight(Alignment.Bottom)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { hideKeyboard() }
                        .semantics {
                            // Every list gets this same fixed accessibility description.
                            contentDescription = "Localized Description"
                        },
                    state = scrollState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                ) {
                    // Render all messages as chat bubbles in order
                    itemsIndexed(
                        items = displayMessages,
                        key = { _, it -> it.id ?: it.message.hashCode() }
                    ) { _, item ->
                        MessageBubble(
                            agentPic = currentAgentPic,
                            message = item,
                            onRequestFullScreen = { alt ->
                                model.changeFullScreenImage(alt)
                            },
                            botTyping = false, // Keep false - we use the pseudo-message approach
                            onJumpToReference = { ref -> model.jumpToReference(ref) },
                            onMarkAsRead = { userMessageId ->
                                model.markMessageAsRead(userMessageId)
                            },
                            onSuggestionClick = onSuggestion,
                        )
                    }
                }
                // Scroll when a new bubble is appended (or last message id changes)
                LaunchedEffect(state.messageListType.size, state.messageListType.lastOrNull()?.id) {
                    // Keys are the message count and last id, so toggling the typing indicator
                    // never scrolls; the target is the last real row, for example 3 messages
                    // splitting into 5 rows gives index 4.
                    if (state.messageListType.isNotEmpty()) {
                        // Target the last bubble-split row, not counting the typing placeholder.
                        val targetIndex = messages.lastIndex
                        // Holds the current message count and is used only in the log line.
                        val previousSize = state.messageListType.size
                        Logger.log(
                            LogLevelEnum.VERBOSE,
                            tag,
                            "auto-scroll attempting to scroll to index $targetIndex (messages: $previousSize, rows: ${displayMessages.size})",
                        )
                        // Runs in the screen's coroutine scope, not the effect's, so a restart of
                        // the effect does not cancel an animation that has already started.
                        coroutineScope.launch { scrollState.animateScrollToItem(targetIndex) }
                    }
                }
            }
            // The input field fades and expands in over 300 ms when shown and collapses out over
            // 300 ms when hidden.
            AnimatedVisibility(
                visible = !isInputFieldHidden.value,
                enter = fadeIn(animationSpec = tween(300)) + expandVertically(animationSpec = tween(300)),
                exit = fadeOut(animationSpec = tween(300)) + shrinkVertically(animationSpec = tween(300)),
            ) {
                // Context captured inside this content so speech-to-text starts from the context
                // current at the input field.
                val inputContext = LocalContext.current
                // Sent messages carry an empty reference id, and tapping the attachment control
                // passes the SDK's image byte provider to the model.
                InputField(
                    botState = state,
                    networkCalls = networkCall,

                    sendMessage = { msg ->
                        val referenceMessageId = ""
                        model.addMessage(msg, referenceMessageId)
                    },

                    onSpeechToText = { _, onSuccess ->
                        // Launch STT with UI
                        model.startSpeechToText(inputContext, onSuccess)
                    },

                    onListeningStateChange = { isListening ->
                        model.setSpeechToTextState(isListening)
                    },

                    onClick = {
                        model.changeInputField(SDKDependencies.imageBytesProvider)

                    },
                    messageListType = state.messageListType,
                )
            }
        }

        // Only a pending Action is acted on; the effect is keyed by the action, handles it, then
        // clears it from the model so each action runs once.
        when (val action = state.action) {
            is Action -> {
                LaunchedEffect(action) {
                    handleAction(context, action)
                    model.clearAction()
                }
            }
            else -> {}
        }

        // The confirmation sits at the bottom over the content; dismiss just closes it, while
        // confirm stops the takeover and then closes it.
        if (showEndHandoverDialog.value) {
            EndHandoverConfirmation(
                { showEndHandoverDialog.value = false },
                {
                    model.stopTakeover()
                    showEndHandoverDialog.value = false
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
            )
        }

        // Show compliance banner overlay
        if (showComplianceBanner.value) {
            // Drawn after the column and dialog inside the box, so the full-size banner covers
            // them.
            Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "🚨 DISPLAYING COMPLIANCE BANNER in Conversation")
            ComplianceBanner(
                {
                    Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "✅ Compliance banner ACCEPTED - dismissing and setting lifecycle vars")
                    // Setting both lifecycle flags makes the mandatory and optional checks above
                    // fail on later entries into this screen.
                    no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasShownComplianceBanner = true
                    no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars.hasAcceptedCompliance = true
                    showComplianceBanner.value = false
                    // The model is told after the local flag is cleared, so the banner closes even
                    // if the model's own trigger state stays true.
                    model.dismissComplianceBanner()
                    Logger.log(no.ixvora.chatsdk.chat.core.LogLevelEnum.DEBUG, "Conversation", "✅ Compliance banner dismissed")
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // Drawn last, so snackbars appear on top of every other child, anchored at the bottom
        // centre with 16 dp padding.
        SnackbarHost(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            hostState = snackbarHostState,
        )
    }
}
