/*
 * Renders the chat conversation screen in Jetpack Compose and sends user actions back to the
 * ChatViewModel, Session and NetworkCalls taken from the isolated Koin container.
 * ConversationWrapper watches keyboard visibility and hosts ConversationScreen. ConversationScreen
 * collects the view model's screen state, and manageUiState turns that state into a loader, the
 * file uploader, an error toast or DrawChatList. DrawChatList wires the handover status bar, the
 * compliance banner, the end-handover dialog, scroll metrics and auto-scroll around a LazyColumn
 * whose rows ChatMessage and manageTypeOfMessage draw, including forms whose uploads run before
 * the submit call. Process-wide flags in LifecycleVars decide whether the compliance banner and
 * the handover feedback form may appear, and the handover state is written back into Session when
 * a conversation leaves REQUESTED or STARTED.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.view.ViewTreeObserver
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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.presentation.chat.Action
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.BotButton
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.HorizontalList
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.TextMessage
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.TimeText
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.Video
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.FormFieldValue
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.UIForm
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.handover.EndHandoverConfirmation
import no.ixvora.chatsdk.chat.presentation.compliancebanner.ComplianceBanner
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.core.whenAll
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.FormState
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState

/**
 * Logger category for the handover, auto-scroll, carousel and form logs in this file; it is
 * internal, so the rest of the module can use it too.
 */
internal val tag = LoggerEnum("ConversationScreen")
private const val LOG = "Conversation"

/**
 * The default arguments resolve the view model and session from the isolated Koin container, so
 * ConversationWrapper and the preview pass only the image-details callback. The screen state is
 * collected again on each emission of screenData and handed to manageUiState.
 */
@Composable
fun ConversationScreen(viewModel: ChatViewModel = MyIsolatedKoinContext.koin.get<ChatViewModel>(),
                       session: Session = MyIsolatedKoinContext.koin.get<Session>(),
                       onNavigateToDetailsImage: (String) -> Unit) {

    val state by viewModel.screenData.collectAsState()

    val context = LocalContext.current
    // The screen size is converted from dp to pixels by the display density. For example, 360 dp
    // at density 3.0 gives 1080 px. These values are used only for the touch bounds check below.
    val config = context.resources.configuration
    val density = context.resources.displayMetrics.density
    val widthPx = config.screenWidthDp * density
    val heightPx = config.screenHeightDp * density

    // Keyed on Unit, so the screen view is reported once each time this enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        MetricsService.trackScreenView("chat")
    }

    Column(
        modifier = Modifier
            .pointerInput(Unit) {
                // Because requireUnconsumed is false, a down that a child has already consumed
                // still arrives here, so the list, the input and the buttons keep handling their
                // own touches.
                awaitEachGesture {
                    // follow each touch on the screen without consuming it
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // For a down inside the computed screen bounds, the loop waits for its up or
                    // cancellation before the next gesture begins.
                    if (down.position.x <= widthPx && down.position.y <= heightPx) {
                        waitForUpOrCancellation()
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
    ) {
            manageUiState(
                uiState = state,
                onNavigateToDetailsImage = onNavigateToDetailsImage,
                viewModel = viewModel,
                session = session
            )
    }
}

/**
 * Maps each ConversationUiState to one component. LoadingState and ClosingState both show the
 * loader, MessagesState draws the chat list and UploadFileState shows the uploader. Every other
 * state draws nothing and only goes to displayToast.
 */
@Composable
fun manageUiState(uiState: ConversationUiState,
                  onNavigateToDetailsImage: (String) -> Unit,
                  viewModel: ChatViewModel,
                  session: Session){
    when (uiState) {
        is ConversationUiState.LoadingState -> LoadingComponent()
        is ConversationUiState.ClosingState -> LoadingComponent()
        is ConversationUiState.MessagesState -> DrawChatList(state = uiState, viewModel = viewModel, session = session, onNavigateToDetailsImage = onNavigateToDetailsImage)
        is ConversationUiState.UploadFileState -> FileUploader()
        else -> {
                displayToast(uiState)
            }
        }
}

@Composable
fun displayToast(uiState: ConversationUiState){
    val context = LocalContext.current
    // Keyed on the state, so a toast is shown once per new error state, not on every recomposition.
    LaunchedEffect(uiState) {
        // Any state other than these three error states falls through without a toast.
        if(uiState is ConversationUiState.ErrorConnectionState)
            context.showToast(R.string.error_connection, Toast.LENGTH_LONG)
        else if(uiState is ConversationUiState.MessageSentErrorState)
            context.showToast(R.string.error_message_sent, Toast.LENGTH_LONG)
        else if(uiState is ConversationUiState.ServerError)
            context.showToast(R.string.error_server, Toast.LENGTH_LONG)
    }
}

/**
 * Builds the message screen for a MessagesState. It keeps remembered UI flags for the end-handover
 * dialog, the compliance banner and scroll metrics, and it registers effects against Session,
 * StatusBarViewModel and the view model. The result is a full-size Box that stacks the message
 * column, the optional dialog, the compliance banner and the snackbar host in that order, so later
 * children draw above earlier ones.
 */
@Composable
fun DrawChatList(state: ConversationUiState.MessagesState, viewModel: ChatViewModel, session: Session, onNavigateToDetailsImage: (String) -> Unit) {
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val handoverState by session.handoverState.collectAsState()
    // Both flags live only in this composition. They reset to false if DrawChatList leaves
    // composition, for example when the state switches to LoadingState and back.
    var shouldShowEndHandoverConfirmation by remember { mutableStateOf(false) }
    var showComplianceBanner by remember { mutableStateOf(false) }

    // Debug logging for banner state
    SideEffect {
        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🔄 showComplianceBanner state = $showComplianceBanner")
    }
    val context = LocalContext.current
    val view = LocalView.current
    // Looked up from Koin during composition. Its collected statusBarManager supplies the
    // StatusBarStack at the top of the message column and receives the handover status bar that is
    // registered below.
    val statusBarViewModel = MyIsolatedKoinContext.koin.get<StatusBarViewModel>()
    val statusBarManager by statusBarViewModel.statusBarManager.collectAsState()

    // Track scroll position for scroll metrics
    var previousScrollOffset by remember { mutableStateOf(0) }
    // Starts at composition time, so no scroll event can be reported during the first 500 ms on
    // screen.
    var lastScrollEventTime by remember { mutableStateOf(System.currentTimeMillis()) }

    // Animated scroll used by the auto-scroll effect. scrollToBottom, used by the input, jumps
    // without animation instead.
    suspend fun scrollToIndex(state: LazyListState, index: Int) {
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "scrolling to index: $index")
        state.animateScrollToItem(index = index)
    }

    // Restarts whenever the first visible index or its pixel offset changes, and sends at most one
    // scroll event per 500 ms. Example: index 2 with offset 30 gives 2030. Against a previous
    // value of 1990 the change is 40, which is under the 50 threshold, so nothing is sent, but
    // previousScrollOffset still becomes 2030.
    LaunchedEffect(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset) {
        // approximate absolute position, each item counted as 1000 px
        val currentOffset = listState.firstVisibleItemIndex * 1000 + listState.firstVisibleItemScrollOffset
        if (System.currentTimeMillis() - lastScrollEventTime >= 500L && abs(currentOffset - previousScrollOffset) > 50) {
            val direction = if (currentOffset > previousScrollOffset) "down" else "up"
            MetricsService.trackScroll("chat", direction)
            lastScrollEventTime = System.currentTimeMillis()
        }
        previousScrollOffset = currentOffset
    }

    // Collect error events from ViewModel
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection starts once for each instance and is cancelled
        // when DrawChatList leaves composition. Each error event goes to an ErrorEventCollector
        // built with the current context.
        viewModel.errorEventFlow.collect(ErrorEventCollector(context))
    }
    // Track handover state changes and show appropriate status bar
    val currentHandover = handoverState.model
    // Remembered on the handover state and the agent name, queue position and wait estimate, so a
    // new HandoverStateView is built only when one of these changes. The verbose logs below fire
    // only on such a rebuild.
    val handoverStatusBar = remember(handoverState.state, currentHandover?.name, currentHandover?.handoverQueuePosition, currentHandover?.handoverWaitTimeEstimate) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "creating NEW HandoverStateView:")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - state: ${handoverState.state}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - agentName: ${currentHandover?.name}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - queuePosition: ${currentHandover?.handoverQueuePosition}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - waitTime: ${currentHandover?.handoverWaitTimeEstimate}")

        HandoverStateView(
            handoverState = handoverState.state,
            agentName = currentHandover?.name,
            queuePosition = currentHandover?.handoverQueuePosition,
            waitTime = currentHandover?.handoverWaitTimeEstimate,
        ){
            // Click handler of the status bar. While the handover is REQUESTED it leaves the queue
            // directly. While it is STARTED it only opens the end-handover confirmation, which
            // asks before ending. In any other state the click does nothing.
            when (handoverState.state) {
                HandoverState.REQUESTED -> viewModel.leaveHandoverQueue()
                HandoverState.STARTED -> shouldShowEndHandoverConfirmation = true
                else -> {}
            }
        }
    }
    // Re-runs when the state or the remembered bar instance changes. The previous run's onDispose
    // first hides and unregisters the old instance, and then the new one is registered, so at most
    // one handover bar from this screen stays registered.
    DisposableEffect(handoverState.state,  handoverStatusBar) {

        Logger.log(LogLevelEnum.VERBOSE, tag, "disposableEffect triggered:")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - handoverState: ${handoverState.state}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "   - statusBar instance: ${handoverStatusBar.hashCode()}")

        // Always register the handover StatusBar
        statusBarViewModel.registerHandoverStatusBar(handoverStatusBar)

        // Show or hide handover StatusBar based on state
        if (handoverState.state == HandoverState.REQUESTED || handoverState.state == HandoverState.STARTED) {
            Logger.log(LogLevelEnum.VERBOSE, tag, "calling showHandover()")
            statusBarViewModel.showHandover()
        } else {
            Logger.log(LogLevelEnum.VERBOSE, tag, "calling hideHandover()")
            statusBarViewModel.hideHandover()
        }
        onDispose {
            // Cleanup when composable is disposed
            statusBarViewModel.hideHandover()
            statusBarViewModel.unregisterHandoverStatusBar(handoverStatusBar)
        }
    }

    // Clears Compose focus first, then asks InputMethodManager to hide the soft keyboard for this
    // view's window. It returns whether the hide request was accepted, and the callers in this
    // file do not use that value.
    fun hideKeyboard() : Boolean {
        focusManager.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Observe inputFieldHiddenFlow to close keyboard when it's hidden
    val inputFieldHidden by session.inputFieldHiddenFlow.collectAsState()
    // Keyed on the flag, so the keyboard is hidden once when the field becomes hidden. When the
    // field becomes visible again, nothing happens here.
    LaunchedEffect(inputFieldHidden) {
        if (inputFieldHidden) {
            hideKeyboard()
        }
    }

    // Check if compliance banner should be shown on first load
    LaunchedEffect(Unit) {
        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🎬 LaunchedEffect(Unit) triggered - checking if compliance banner should be shown")
        // Falls back to "en" when no language code is cached. The compliance settings for that
        // language are then used, and the English entry is used when the current language has
        // none.
        val currentLanguage = MyIsolatedKoinContext.koin.get<CacheSettings>().getLanguageCode() ?: "en"
        val complianceSettings = LifecycleVars.settingsResponse?.settings?.complianceSettings
        val languageSettings = complianceSettings?.languageSettings?.get(currentLanguage)
            ?: complianceSettings?.languageSettings?.get("en")
        // enabled and requireAgreement count only when they are explicitly true. Missing settings
        // at any level make both false.
        val complianceEnabled = languageSettings?.enabled == true

        //check if requireagreement
        val complianceRequiresAgreement = languageSettings?.requireAgreement == true

        // check if welcomepage exists, so we don't show compliance message over welcomepage
        val welcomePage = LifecycleVars.settingsResponse?.welcomePage
        // A welcome page counts as present when its type is set and is not the string NONE.
        val welcomePageExists = welcomePage?.type != null && welcomePage.type != "NONE"

        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🔍 Compliance check: enabled=$complianceEnabled, required=$complianceRequiresAgreement")
        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🔍 Lifecycle vars: hasShownComplianceBanner=${LifecycleVars.hasShownComplianceBanner}, hasAcceptedCompliance=${LifecycleVars.hasAcceptedCompliance}")
        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🔍 Welcome page shown: hasShownWelcomePage=${LifecycleVars.hasShownWelcomePage}")
        Logger.log(LogLevelEnum.DEBUG, "Conversation", "🔍 Welcome page available: $welcomePageExists")

        // Show banner only if required agreement is enabled and not yet shown/accepted
        if (complianceEnabled && complianceRequiresAgreement && !LifecycleVars.hasShownComplianceBanner && !LifecycleVars.hasAcceptedCompliance && !welcomePageExists) {
            Logger.log(LogLevelEnum.DEBUG, "Conversation", "✅ CONDITIONS MET - showing compliance banner")
            showComplianceBanner = true
        } else if (complianceEnabled && !complianceRequiresAgreement && !LifecycleVars.hasShownComplianceBanner && !welcomePageExists) {
            // Optional compliance: add system message to chat
            Logger.log(LogLevelEnum.DEBUG, "Conversation", "✅ CONDITIONS MET - adding optional compliance system message (no revoke)")
            MyIsolatedKoinContext.koin.get<ChatViewModel>().addComplianceSystemMessage(isAcceptance = false)
            Logger.log(LogLevelEnum.DEBUG, "Conversation", "✅ Optional compliance system message added")
        } else {
            Logger.log(LogLevelEnum.DEBUG, "Conversation", "❌ CONDITIONS NOT MET - NOT showing compliance banner or message")
        }
    }

    // Observe showComplianceBannerFlow from ViewModel to show banner on request
    val showComplianceBannerFlowState by viewModel.showComplianceBannerFlow.collectAsState()
    // Only a true value opens the banner. A later false does not close it, because closing happens
    // only through the banner's onAccept.
    LaunchedEffect(showComplianceBannerFlowState) {
        if (showComplianceBannerFlowState) {
            showComplianceBanner = true
        }
    }

        // imePadding shrinks the whole box by the keyboard height, so the input and the bottom of
        // the list stay above the soft keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
        ) {

            // Main content column
            Column (
                modifier = Modifier
                    .fillMaxSize()
                    .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Tapping blank space in the column clears focus and hides the keyboard.
                        // There is no ripple because indication is null.
                        hideKeyboard()
                    },
                verticalArrangement = Arrangement.Bottom,
            ) {
                // This is the first child of a column arranged to the bottom, so the status bars
                // sit above the list. The list's weight then takes the height that is left.
                statusBarManager.StatusBarStack()
                // Show messages
                // While the service says the bot is typing, a typing bubble follows the messages.
                val isTyping by viewModel.typingIndicatorVisible.collectAsState()
                // The typing bubble is an extra MessageChat with the fixed id typing_indicator, so
                // its list key stays stable while it shows. It also counts in messages.size, so
                // when it appears it triggers the auto-scroll below.
                val messages = if (isTyping) state.messageListType + MessageChat(fromBot = true, id = "typing_indicator", typing = true) else state.messageListType
                val agentPic = viewModel.store.agentPic
                // Logs every displayed message at DEBUG level each time this column recomposes.
                Logger.log(LogLevelEnum.DEBUG, LoggerEnum.misc, "🖼️ UI: Received ${messages.size} messages to render")
                messages.forEachIndexed { index, message ->
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum.misc, "🖼️ UI: Message[$index] ID: ${message.id}, text: '${message.message}', fromBot: ${message.fromBot}")
                }

                // REQUESTED and STARTED need nothing here, because the DisposableEffect above
                // manages their bar. ENDED may schedule the feedback form.
                when (handoverState.state) {
                    HandoverState.REQUESTED -> {
                        // Status bar already shown in the header area
                    }
                    HandoverState.STARTED -> {
                        // Status bar already shown in the header area
                    }
                    HandoverState.ENDED -> {
                        //check if feedback form is enabled;
                        val handoverFormSettingsExist = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.HANDOVER_CONVERSATION).formExists
                        if(handoverFormSettingsExist){
                            // This shadows the displayed list. It reads session.messages rather
                            // than the view state plus the typing bubble, and it is collected only
                            // while this branch is composed.
                            val messages by session.messages.collectAsState()

                            // Find the last takeover start message
                            val lastAgentMessage = messages.indexOfLast { message ->
                                message.systemDialogueCategory == SystemDialogueCategoryType.TAKEOVER &&
                                        message.systemDialogMessageType == SystemDialogueMessageType.START
                            }

                            // Example: with 10 messages and the last takeover start at index 5,
                            // messagesToEnd is 10 - 6 = 4. That is enough to show the form if
                            // handoverFeedbackFormShowCount is still 0 or below.
                            if (lastAgentMessage != -1){
                                // check how many messages have been sent after this message
                                val messagesToEnd = messages.size - (lastAgentMessage + 1)
                                // only show if at least 3 messages followed and the form hasn't been shown yet
                                if (messagesToEnd >= 3 && LifecycleVars.handoverFeedbackFormShowCount <= 0) {
                                    // Keyed on the state, so the 2 s wait and the form run once
                                    // per entry into ENDED. If the state changes during the delay,
                                    // the effect is cancelled and no form is shown. The key stays
                                    // ENDED, so writing a fresh HandoverStateData built from ENDED
                                    // alone does not restart this effect.
                                    LaunchedEffect(handoverState.state) {
                                        delay(2000)
                                        session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                                        // Both callbacks passed to showFeedbackForm are empty, so
                                        // the outcome of the form is ignored here.
                                        Navigation.showFeedbackForm(TriggerTypeSDK.HANDOVER_CONVERSATION, {}, { _, _, _, _ -> })
                                    }
                                }
                                 else {
                                    // we have to reset handover since it was ended
                                    LaunchedEffect(handoverState.state) {
                                        // Even without a form, the state is replaced by a new
                                        // HandoverStateData built from ENDED alone, once per entry
                                        // into ENDED.
                                        session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                                    }
                                     // only log
                                    Logger.log(tag, "Won't start feedback form, not enough messages after takeover start")
                                }
                            } else {
                                // we have to reset handover since it was ended
                                LaunchedEffect(handoverState.state) {
                                    session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                                }
                                // only log
                                Logger.log(tag, "No takeover start message found")
                            }
                        }
                    }
                    else -> {// any other state is reset to ended
                        // The write leaves the state as ENDED, so the next recomposition goes
                        // through the ENDED branch above.
                        LaunchedEffect(handoverState.state) {
                            session.handoverState.value = Session.HandoverStateData(HandoverState.ENDED)
                        }
                    }
                }

                // When the list is empty, no LazyColumn is composed and the auto-scroll effect is
                // not launched. The input below still shows.
                if(messages.isNotEmpty()){
                    // weight(1F) gives the list the height that the status bars and the input
                    // leave. wrapContentHeight(Alignment.Bottom) keeps a short list pinned just
                    // above the input instead of at the top.
                    LazyColumn(
                        modifier = Modifier
                            .background(Color.Transparent)
                            .fillMaxWidth()
                            .weight(1F)
                            .wrapContentHeight(Alignment.Bottom)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                hideKeyboard()
                            }
                            .semantics {
                                // Groups the list for accessibility traversal, so screen readers
                                // go through the messages together before moving to the input.
                                isTraversalGroup = true
                            },
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                    ) {
                        // A message without an id falls back to its index as its key. The String
                        // and Int keys differ in type, so the two kinds cannot equal each other.
                        // The time label shows for the first row and whenever the sender side
                        // flips. For example, bot, bot, user shows it on the first and third rows.
                        itemsIndexed(
                            items = messages,
                            key = { index, message -> message.id ?: index },
                        ) { index, message ->
                            val previousMessage = messages.getOrNull(index - 1)
                            ChatMessage(
                                message = message,
                                viewModel = viewModel,
                                isInitialDate = previousMessage == null,
                                showTime = previousMessage == null || previousMessage.isMine != message.isMine,
                                onNavigateToDetailsImage = onNavigateToDetailsImage
                            )
                        }
                    }
                    // Keyed on the count only, so changes that keep the same size do not scroll.
                    // The scroll runs in the remembered scope, so a restart of this effect does
                    // not cancel a scroll that is already running.
                    LaunchedEffect(messages.size) {
                        // Always scroll to bottom when new messages are added
                        // This ensures new messages are visible
                        if (messages.isNotEmpty()) {
                            Logger.log(LogLevelEnum.VERBOSE, tag, "auto-scroll attempting to scroll to index ${messages.size - 1} (total messages: ${messages.size})")
                            Logger.log(LogLevelEnum.VERBOSE, tag, "auto-scroll last message ID: ${messages.last().id}")
                            scope.launch {
                                scrollToIndex(listState, messages.size - 1)
                            }
                        }
                    }
                }

                // The input fades and collapses over 300 ms when the session hides it. The effect
                // above clears focus and hides the keyboard at the same time.
                AnimatedVisibility(
                    visible = !inputFieldHidden,
                    enter = fadeIn(animationSpec = tween(300)) + expandVertically(animationSpec = tween(300)),
                    exit = fadeOut(animationSpec = tween(300)) + shrinkVertically(animationSpec = tween(300))
                ) {
                    Input(
                        onMessageSent = { text -> viewModel.sendMessage(text) },
                        resetScroll = {
                            if (messages.isNotEmpty()) {
                                // The scroll target comes from state.messageListType, which does
                                // not include the typing bubble, and the jump goes through
                                // scrollToBottom without animation.
                                scope.launch { scrollToBottom(state, listState) }
                            }
                        },
                        onAttachmentSelected = GalleryUriHandler(viewModel),
                        supportsAttachments = session.supportsAttachments,
                        navigationBarPadding = Navigation.navigationBarPadding.value
                    )
                }
            }

            // Check uiState for Action changes
            val context = LocalContext.current
            // Handled once per distinct action value, because the effect is keyed on it.
            // clearAction is called only after handleAction returns.
            state.action?.let { action ->
                LaunchedEffect(action) {
                    handleAction(context, action)
                    viewModel.clearAction()
                }
            }

            // Show end handover confirmation dialog
            if (shouldShowEndHandoverConfirmation) {
                // Opened by a status bar click while the handover is STARTED. Dismiss only closes
                // the dialog. Leave ends the handover through the view model and then closes it.
                EndHandoverConfirmation(
                    onDismiss = {
                        shouldShowEndHandoverConfirmation = false
                    },
                    onLeaveHandoverClicked = {
                        viewModel.endHandover()
                        shouldShowEndHandoverConfirmation = false
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                )
            }

            // Show compliance banner for first-time users
            if (showComplianceBanner) {
                Logger.log(LogLevelEnum.DEBUG, "Conversation", "🚨 DISPLAYING COMPLIANCE BANNER in Conversation")
                ComplianceBanner(
                    modifier = Modifier.fillMaxSize(),
                    onAccept = {
                        Logger.log(LogLevelEnum.DEBUG, "Conversation", "✅ Compliance banner ACCEPTED - dismissing and setting lifecycle vars")
                        LifecycleVars.hasShownComplianceBanner = true
                        LifecycleVars.hasAcceptedCompliance = true
                        showComplianceBanner = false
                        viewModel.dismissComplianceBanner()
                        Logger.log(LogLevelEnum.DEBUG, "Conversation", "✅ Compliance banner dismissed")
                    }
                )
            }

            // This is the last child of the box, so snackbars draw above the banner and the
            // dialog, at the bottom with 16 dp padding.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
            )
        }
}

// MARK: handle file display
fun handleAction(ctx: Context, action: Action) {
    when (action) {
        is Action.OpenFile -> {
            try {
                val uri =
                    FileProvider.getUriForFile(ctx, "${ctx.packageName}$AUTHORITY_SUFFIX", File(action.path))
                val openIntent = Intent(Intent.ACTION_VIEW).apply {
                    // The read grant lets the chosen app open the content URI. NO_HISTORY keeps
                    // the viewer activity out of the back stack once the user leaves it.
                    flags =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
                    // The MIME type comes from the provider, with PDF as the fallback.
                    setDataAndType(uri, ctx.contentResolver.getType(uri) ?: MIME_TYPE)
                }

                // Wrapping the intent in a chooser lets the user pick the viewer app each time.
                ctx.startActivity(Intent.createChooser(openIntent, "Open file"))
            } catch (e: Exception) {
                Navigation.displayWebView("file://" + File(action.path).absolutePath)
            }
        }
        else -> {}
    }
}

/**
 * Stacks an optional centred time label above the message body, with 12 dp above and below each
 * row. The label is formatted with the cached language code, and isInitialDate is true only for
 * the first row of the list.
 */
@Composable
fun ChatMessage(
    message: MessageChat,
    viewModel: ChatViewModel,
    isInitialDate: Boolean,
    showTime: Boolean,
    onNavigateToDetailsImage: (url: String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 0.dp, top = 12.dp, end = 0.dp, bottom = (12).dp
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        if (showTime) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                TimeText(message.created, isInitialDate, viewModel.getCacheSettings().getLanguageCode())
            }
        }

        manageTypeOfMessage(message = message, viewModel = viewModel, onNavigateToDetailsImage = onNavigateToDetailsImage)
    }

}

/**
 * Draws each part a message carries, in a fixed order: event line, text or typing bubble, image
 * carousel, video, image attachments, buttons, and then the form. Each part has its own if, so one
 * message can show several parts, such as text, buttons and a form together.
 */
@Composable
fun manageTypeOfMessage(message: MessageChat, viewModel: ChatViewModel, onNavigateToDetailsImage: (url: String) -> Unit) {

    val isMine = message.isMine
    val isBotTyping = message.typing
    // networking is used only by the form submit and cancel callbacks below.
    val networking = MyIsolatedKoinContext.koin.get<NetworkCalls>()
    val view = LocalView.current
    val context = LocalContext.current

    // An event line shows when eventMessage has text, and the system dialogue type picks its icon.
    // A COMPLIANCE row gets its own component whose action hides the keyboard and revokes
    // compliance through the view model. Types without a case use EventMessageUI without an icon
    // argument.
    if (!message.eventMessage.isNullOrBlank()) {
        when(message.systemDialogMessageType){
            SystemDialogueMessageType.START -> EventMessageUI(message.eventMessage, R.drawable.kindly_agent_joined)
            SystemDialogueMessageType.END -> EventMessageUI(message.eventMessage, R.drawable.kindly_agent_out)
            SystemDialogueMessageType.LIVE_TRANSLATION_START -> EventMessageUI(message.eventMessage, R.drawable.kindly_ic_language)
            SystemDialogueMessageType.LIVE_TRANSLATION_END -> EventMessageUI(message.eventMessage, R.drawable.kindly_ic_language)
            SystemDialogueMessageType.COMPLIANCE -> ComplianceEventMessageUI(message.eventMessage, {
                Utils.hideKeyboard(context, view)
                viewModel.handleRevokeCompliance()
            })
            else -> EventMessageUI(message.eventMessage)
        }
    }
    // The bubble appears for the typing placeholder or for any non-blank text. Test tags include
    // the id, or "unknown" when the id is null, for example message_bot_unknown.
    if (isBotTyping || !message.message.isNullOrBlank()) {
        val messageTestTag = if (isMine) {
            "message_user_${message.id ?: "unknown"}"
        } else {
            "message_bot_${message.id ?: "unknown"}"
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    testTag = messageTestTag
                    contentDescription = if (isMine) "User message" else "Bot message"
                }
        ) {
            // User bubbles align to the end and bot bubbles to the start, each on an 18 dp rounded
            // background. Tapping a file message downloads only its first attachment. Taps on
            // other messages do nothing.
            Box(
                modifier = Modifier
                    .align(if (isMine) Alignment.CenterEnd else Alignment.CenterStart)
                    .background(if (isMine) ColorKindly.getKindlyColor(ItemColor.ColorUserMessageBackground) else ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground), RoundedCornerShape(18.dp))
                    .clickable(onClick = {
                        if (message.isFile) {
                            message.attachments.firstOrNull()?.let { viewModel.downloadFile(it) }
                        }
                    })
            ){
                if(isBotTyping){
                    TypingAnimation()
                }else{
                    // The text is always passed as HTML, and the attachment indicator shows only
                    // for file messages.
                    TextMessage(
                        content = message.message ?: "",
                        type = MessageFormatType.HTML,
                        isUser = message.isMine,
                        showAttachment = message.isFile,
                        references = message.messageReferences
                    )
                }
            }
        }
    }
    // Display image carousel if imageCarousel is available
    Logger.log(LogLevelEnum.VERBOSE, tag, "checking imageCarousel for message ${message.id}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "imageCarousel = ${message.imageCarousel}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "imageCarousel.isNullOrEmpty() = ${message.imageCarousel.isNullOrEmpty()}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "imageCarousel size = ${message.imageCarousel?.size ?: 0}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "message.isMine = ${message.isMine}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "message.fromBot = ${message.fromBot}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "message.sender = ${message.sender}")

    if (!message.imageCarousel.isNullOrEmpty()) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "displaying image carousel with ${message.imageCarousel!!.size} images")
        Logger.log(LogLevelEnum.VERBOSE, tag, "passing isMine=${message.isMine} to HorizontalList")
        // Carousel height, passed as HorizontalList's imageSize, is 218 for BIG, 178 for MEDIUM
        // and 148 for SMALL. Any unmatched or null size falls back to 178.
        val carouselHeight = when (message.imageCarouselSize) {
            ImageSizes.BIG.size -> 218
            ImageSizes.MEDIUM.size -> 178
            ImageSizes.SMALL.size -> 148
            else -> 178
        }
        HorizontalList(list = message.imageCarousel!!, imageSize = carouselHeight, onNavigateToDetailsImage = onNavigateToDetailsImage, isMine = message.isMine, authToken = viewModel.session.kindlyToken)
    } else {
        Logger.log(LogLevelEnum.VERBOSE, tag, "not displaying image carousel because it's null or empty")
    }
    // A video player is added only when the message has a non-blank video source.
    if (!message.videoSource.isNullOrBlank()) {
        Video(message, viewModel)
    }
    // Attachments are drawn as separate images only for messages that are not files. A file
    // message shows its attachment inside the text bubble instead and downloads it on tap.
    if (message.attachments.isNotEmpty()) {
        message.attachments.forEach { media ->
            if (!message.isFile) {
                ImageAttachment(
                    media,
                    onNavigateToDetailsImage
                )
            }
        }
    }
    val buttons = message.buttons
    if (buttons.isNotEmpty()) {
        // Every button on the message is drawn, and each button receives the message and the view
        // model for its click handling.
        buttons.forEach {
            BotButton(it, message, viewModel = viewModel)
        }
    }
    val form = message.form
    if (form != null) {
        // On submit, a map from field id to string is built. Text fields keep their value,
        // multiple selections are joined with commas, and image or file fields are uploaded first
        // and later store the ids of the uploaded attachments. Cancel marks the form CANCELLED
        // locally, triggers its cancel dialogue and clears loading right after that call returns.
        UIForm(
            form = form,
            viewModel = viewModel,
            onFormSubmitted = { form, fields, setLoading ->
                val values = mutableMapOf<String, String>()
                val promises = mutableListOf<Promise<ListAttachmentResponse>>()
                val images = mutableMapOf<Int, String>() // MutableMap<Index, FieldId>
                fields.forEach { (fieldId, value) ->
                    when (value) {
                        is FormFieldValue.Text -> {
                            values[fieldId] = value.value
                        }
                        is FormFieldValue.Image -> {
                            val promise = networking.uploadFile(value.uri, message.id, AttachmentUploadContext.FORM)
                            // The upload's position in promises is recorded so its result can be
                            // matched back to its field. For example, an image field uploaded
                            // second maps index 1 to its fieldId.
                            val index = promises.size
                            promises.add(promise)
                            images[index] = fieldId
                        }
                        is FormFieldValue.Files -> {
                            // File uploads need a message id. When the id is null, the field is
                            // skipped and submitted without a value.
                            message.id?.let{id ->
                                val promise = networking.uploadFiles(value.uris, id)
                                val index = promises.size
                                promises.add(promise)
                                images[index] = fieldId
                            }
                        }
                        is FormFieldValue.MultipleSelection -> {
                            // For example, the selections a and b become "a,b".
                            values[fieldId] = value.selectedValues.joinToString(",")
                        }
                        else -> {}
                    }
                }
                if(promises.isEmpty()){
                    // With no uploads pending, the form is submitted straight away. Success sets
                    // the form state to SUBMITTED, and both success and failure end the loading
                    // state.
                    val request = SubmitFormRequest(form.submissionId, values, FormState.SUBMITTED)
                    networking.submitForm(request).then {
                        form.state?.value = FormState.SUBMITTED
                        setLoading(false)
                    }.catch_ {
                        setLoading(false)
                    }
                }else{
                    // Each upload result is put on its field by list position, as its attachment
                    // ids joined with commas. If the result list is too short, that field stays
                    // unset and the form is still submitted.
                    whenAll(promises).then { uploads ->
                        // put each uploaded file on the field it was picked for
                        images.forEach { (index, fieldId) ->
                            uploads.getOrNull(index)?.let { values[fieldId] = it.attachments.joinToString(",") { attachment -> attachment.id } }
                        }
                        // The submit is sent only from the whenAll success path. If whenAll
                        // rejects, its catch only ends the loading state and no submit request is
                        // made.
                        networking.submitForm(SubmitFormRequest(form.submissionId, values, FormState.SUBMITTED)).then {
                            form.state?.value = FormState.SUBMITTED
                            setLoading(false)
                        }.catch_ {
                            setLoading(false)
                        }
                    }.catch_ {
                        setLoading(false)
                    }
                }
            },
            onFormCancelled = { form, setLoading ->
                form.state?.value = FormState.CANCELLED
                networking.triggerDialogue(form.cancelDialogueId)
                setLoading(false)
            }
        )
    }
}

/**
 * Watches the root view's layout passes to detect the soft keyboard closing. When the IME insets
 * go from visible to hidden, focus is cleared with force, so text fields lose focus however the
 * keyboard was dismissed. The listener is removed on dispose, and ConversationScreen opens image
 * details through MainNavigationCoordinator.
 */
@Composable
fun ConversationWrapper() {
    val rootView = LocalView.current
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current

    DisposableEffect(rootView) {
        // Local to the effect, so it starts again at false whenever rootView changes and the
        // effect restarts.
        var keyboardWasVisible = false
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val insets = ViewCompat.getRootWindowInsets(rootView)
            // Missing root insets count as a hidden keyboard.
            val isKeyboardVisible = insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

            // Only the change from visible to hidden clears focus. Staying hidden or opening the
            // keyboard does nothing.
            if (!isKeyboardVisible && keyboardWasVisible) {
                focusManager.clearFocus(force = true)
            }

            keyboardWasVisible = isKeyboardVisible
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    return ConversationScreen(onNavigateToDetailsImage = { MainNavigationCoordinator.pushImageDetailsViewController(it) })
}

/**
 * HTML content is returned unchanged for the renderer to handle. Any other format, including null
 * and the default TXT, is parsed as HTML and flattened to plain text, so tags are dropped and
 * entities are decoded; for example, "a &amp; b<br>" becomes "a & b" followed by a newline. Above
 * API M the overload with flags 0 (legacy mode) is used, and older versions use the
 * single-argument call.
 */
fun htmlToString(str: String, msgFormat: MessageFormatType? = MessageFormatType.TXT ) =
    if (msgFormat == MessageFormatType.HTML) str
    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        Html.fromHtml(str, 0).toString()
    else
        Html.fromHtml(str).toString()

/**
 * Uses ConversationScreen's Koin defaults, so the preview renders only where the isolated Koin
 * context can supply ChatViewModel and Session.
 */
@Preview (locale = "en-US", showBackground = true)
@Composable
fun PreviewConversationScreen() {
    return ConversationScreen(onNavigateToDetailsImage = {})
}

/**
 * Jumps without animation to the last item of the view state's list. scrollOffset Int.MAX_VALUE
 * asks for the largest offset past that item's top; LazyListState limits it to the end of the
 * content, so a tall last message is shown at its bottom. An empty list logs a warning and leaves
 * the position unchanged.
 */
suspend fun scrollToBottom(state: ConversationUiState.MessagesState, lazyListState: LazyListState) {
    if (state.messageListType.isEmpty()) {
        Logger.log(LogLevelEnum.WARNING, LoggerEnum.viewCycle, "cannot scroll to bottom - list is empty")
        return
    }
    Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "scrolling to bottom of chat")
    lazyListState.scrollToItem(
        index = state.messageListType.size - 1,
        scrollOffset = Int.MAX_VALUE
    )
    Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "scroll to bottom completed")
}

/**
 * Mark any prior unresolved form as unanswered on backend.
 * Prioritizes new_form_arrival trigger if provided, otherwise uses user_message trigger.
 */
internal fun markPriorActiveFormsAsUnanswered(
    state: ConversationUiState.MessagesState,
    calls: NetworkCalls,
    newDialogueId: String?
) {
    // Selects forms that are still ACTIVE, skipping the message whose id equals newDialogueId when
    // one is given. Example: forms on messages a (ACTIVE), b (SUBMITTED) and c (ACTIVE) with
    // newDialogueId c mark only a; with null they mark a and c. A message with a null id never
    // equals a non-null newDialogueId, so it can always be marked.
    val priorForms = state.messageListType
        .mapNotNull { chat ->
            val sdk = chat.form
            // Mark a form as unanswered when:
            // 1. The form is ACTIVE (unanswered)
            // 2. No id is given, or this message does not have the given id
            val shouldMark = sdk?.state?.value == FormState.ACTIVE &&
                (newDialogueId == null || chat.id != newDialogueId)
            if (shouldMark) sdk else null
        }
    
    // Returns early, so no breadcrumb, metric or request is produced when no form qualifies.
    if (priorForms.isEmpty()) return
    
    priorForms.forEach { sdk ->
        val emptyFields = sdk.fields.associate { it.slug to "" }
        // The local state changes before the request is sent, so the form shows as unanswered even
        // if the request later fails.
        sdk.state?.value = FormState.UNANSWERED
        
        // Track form becoming unanswered in Sentry breadcrumbs
        SentryHelper.addBreadcrumb(
            "form_submission",
            "Form marked as unanswered",
            null,
            mapOf(
                "form_id" to sdk.id,
                "submission_id" to sdk.submissionId,
                "trigger" to if (newDialogueId != null) "new_form_arrival" else "user_message"
            )
        )
        
        // Track form unanswered metric
        MetricsService.sendEvent(MetricKeys.CHAT_FORM, labels = mapOf("form_id" to sdk.submissionId, "status" to "unanswered"))
        
        // Each form gets its own request, and none is awaited. A failure is only logged and does
        // not stop the remaining forms.
        calls.submitForm(
            SubmitFormRequest(
                submissionId = sdk.submissionId,
                context = emptyFields,
                state = FormState.UNANSWERED
            )
        ).catch_ { e ->
            Logger.log(LogLevelEnum.ERROR, tag, "marking form ${sdk.submissionId} unanswered failed: ${e.message}")
        }
    }
}

private const val MIME_TYPE = "application/pdf"
/**
 * Appended to the package name to form the FileProvider authority used in handleAction.
 */
private const val AUTHORITY_SUFFIX = ".fileprovider"
