/*
 * Draws the chat SDK's top-level screen. MainScreen reads the view model's UI state and shows one
 * of three things: a loading component, an error toast, or the chat content. It reports long loads
 * and error states through SentryHelper. The content path runs through
 * WelcomePageAndComplianceWrapper, which layers an optional welcome bottom sheet over
 * ChatScaffold, and ChatScaffold hands the remembered NavHostController to Navigation.setup.
 * TopBar takes its title from the current back-stack route and runs an overflow menu: the tapped
 * index is held in state and acted on in the composition that follows, including the cancel-chat
 * flow that chooses between a quick reset, a feedback form and ending the chat.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import android.annotation.SuppressLint
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.domain.mapper.toMessageChat
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.LoadingComponent
import no.ixvora.chatsdk.chat.presentation.components.SocketStatusIndicator
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.settings.SettingViewModel
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.welcomepage.WelcomePageBottomSheet
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.SdkMode
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.WelcomePageDataSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState

/**
 * Log tag shared by every Logger call in this file, including those in triggerGhostMessage.
 */
private const val TAG = "MainScreen"

@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun MainScreen(
    viewModel: MainScreenViewModel = MyIsolatedKoinContext.koin.get()
) {
    val settingViewModel: SettingViewModel = MyIsolatedKoinContext.koin.get()
    val statusBarViewModel: StatusBarViewModel = MyIsolatedKoinContext.koin.get()
    // Remembered so the same controller, and with it the back stack, survives recompositions of
    // MainScreen; it is passed down to ChatScaffold and Navigation.setup.
    val controller: NavHostController = rememberNavController()
    val state by viewModel.state.collectAsState()
    val focusManager: FocusManager = LocalFocusManager.current
    val context = LocalContext.current
    val view = LocalView.current

    // Collect status bar state to trigger recomposition when it changes
    val statusBarManager by statusBarViewModel.statusBarManager.collectAsState()

    // Used as the tap handler of the whole scaffold. Clearing focus first drops focus from any
    // text field, and hideSoftInputFromWindow then closes the keyboard for this view's window.
    val hideKeyboard = {
        // Clear focus and hide the soft keyboard
        focusManager.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Copied into a local val because state is a delegated property, and Kotlin cannot smart cast
    // a delegated property in the when branches below.
    val uiState = state

    when (uiState) {
        is MainScreenUIState.ShowConversationState -> WelcomePageAndComplianceWrapper(
            model = viewModel,
            controller = controller,
            hideKeyboard = { hideKeyboard() }
        )

        is MainScreenUIState.LoadingState -> {
            // WHITE SCREEN DETECTION: Track when stuck in LoadingState
            val loadingStartTime = remember { System.currentTimeMillis() }
            // Keyed on Unit, so the timer starts once each time LoadingState enters composition.
            // If the state changes before 10 seconds pass, this branch leaves composition, the
            // coroutine is cancelled, and no message is sent.
            LaunchedEffect(Unit) {
                delay(10000) // 10 seconds
                // Whole seconds by integer division, measured from the remembered start time. For
                // example, 10 250 ms gives 10, so the reported duration is at least 10 in
                // practice.
                val stuckTime = (System.currentTimeMillis() - loadingStartTime) / 1000

                SentryHelper.captureMessage(
                    "MainScreen stuck in LoadingState for 10+ seconds - potential white screen",
                    null,
                    mapOf(
                        "component" to "MainScreen",
                        "action" to "white_screen_stuck_loading",
                        "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
                        "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                        "loadingDuration" to stuckTime.toString(),
                    )
                )
            }

            LoadingComponent()
        }

        is MainScreenUIState.ErrorState -> {
            // WHITE SCREEN DETECTION: Track ErrorState
            LaunchedEffect(Unit) {
                // Runs once per entry into ErrorState. This branch emits no UI, so the long toast
                // is the only visible feedback in this state.
                SentryHelper.captureMessage(
                    "MainScreen showing ErrorState - possible white screen",
                    null,
                    mapOf(
                        "component" to "MainScreen",
                        "action" to "white_screen_error_state",
                        "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
                        "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                    )
                )

                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}

@Composable
internal fun WelcomePageAndComplianceWrapper(
    model: MainScreenViewModel,
    controller: NavHostController,
    hideKeyboard: () -> Unit,
) {
    val session: Session = MyIsolatedKoinContext.koin.get()
    val settings: CacheSettings = MyIsolatedKoinContext.koin.get()
    val context = LocalContext.current

    // State variables
    val showBottomSheet = remember { mutableStateOf(false) }
    val welcomePageData = remember { mutableStateOf<WelcomePageDataSDK?>(null) }
    // Falls back to "en" when no language code is cached. This value only feeds
    // currentLanguageCode of the welcome sheet.
    val currentSelectedLanguage = remember { mutableStateOf(settings.getLanguageCode() ?: "en") }

    // Load welcome page data when the composition starts
    LaunchedEffect(Unit) {
        // Load welcome page data and determine if we should show it
        checkWelcomePageAndCompliance(settings, welcomePageData, showBottomSheet)
    }

    // Box children are drawn in order, so the chat scaffold is always composed and the welcome
    // sheet, when shown, sits on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Chat scaffold hosting the navigation
        ChatScaffold(controller, hideKeyboard)

        // Show the welcome page if needed
        if (showBottomSheet.value && welcomePageData.value != null) {

            val settingsResponse = LifecycleVars.settingsResponse
            // Prefers settings.supportedLanguages and uses settings.languages only when the first
            // is absent. Each active entry becomes a code-to-name pair. For example, code "nb"
            // with no nameLocal and nameEnglish "Norwegian" gives "nb" to "Norwegian". An empty
            // filtered list stays empty; the single English pair is used only when neither list
            // exists.
            val languages = when {
                settingsResponse?.settings?.supportedLanguages != null -> {
                    settingsResponse.settings?.supportedLanguages
                        ?.filter { it.isActive == true }
                        ?.map { (it.code ?: "en") to (it.nameLocal ?: it.nameEnglish ?: "English") }
                }

                settingsResponse?.settings?.languages != null -> {
                    settingsResponse.settings?.languages
                        ?.filter { it.active == true }
                        ?.map { (it.code ?: "en") to (it.name ?: "English") }
                }

                else -> null
            } ?: listOf("en" to "English")

            // The non-null assertion relies on the check of welcomePageData.value in the enclosing
            // condition. Changing the language only updates currentSelectedLanguage here, and that
            // value comes back in as currentLanguageCode.
            WelcomePageBottomSheet(
                welcomePageData = welcomePageData.value!!,
                languages = languages,
                currentLanguageCode = currentSelectedLanguage.value,
                onLanguageChange = { newLangCode ->
                    currentSelectedLanguage.value = newLangCode
                },
                onStartChat = DismissWelcomeSheetAction(showBottomSheet),
                onDismiss = {
                    showBottomSheet.value = false
                }
            )
        }
    }
}

@Composable
private fun ChatScaffold(
    navController: NavHostController,
    hideKeyboard: () -> Unit,
) {
    // imePadding lifts the content above the soft keyboard. The clickable has no indication and
    // its own interaction source, so a tap on any area that children do not consume hides the
    // keyboard without a ripple.
    Scaffold(
        modifier = Modifier
            .imePadding()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = hideKeyboard,
            ),
    ) { padding ->
        val bottomPadding = padding.calculateBottomPadding()
        Box(Modifier) {
            // Only the bottom inset from the Scaffold is forwarded; this scaffold has no top bar
            // of its own, and its top padding is not used.
            Navigation.setup(navController, bottomPadding)
        }
    }
}

@Composable
fun SnackBarComponent(errorMesag: String, isVisible: MutableState<Boolean>) {
    // Launching in this scope ties the job to SnackBarComponent's lifetime rather than to the
    // LaunchedEffect.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Display Snackbar when error occurs
    if (isVisible.value) {
        // showSnackbar suspends until the snackbar is dismissed or times out. Only then is the
        // caller's flag set back to false, which removes the host on the next recomposition. A new
        // message needs the flag to go true again.
        LaunchedEffect(isVisible.value) {
            scope.launch {
                snackbarHostState.showSnackbar(errorMesag)
                isVisible.value = false
            }
        }

        SnackbarHost(hostState = snackbarHostState) { data ->
            Snackbar(data)
        }
    }
}

@Composable
fun MaintenanceHeaderView(modifier: Modifier = Modifier) {
    // Fixed 60 dp bar with the maintenance text and a link side by side, using the configured
    // maintenance background colour.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(ColorKindly.getKindlyColor(ItemColor.ColorMaintenanceHeaderBackground))
            .semantics { }
    ) {
        val ctx = LocalContext.current
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start, // aligns to the left
            verticalAlignment = Alignment.Top
        ) {
            // toString() on a missing LanguageConfigs entry gives the text "null", because
            // Kotlin's toString on a null receiver returns that string.
            Text(
                text = LanguageConfigs.getLanguage(ItemLanguage.TextContent).toString(),
                modifier = Modifier.semantics { },
                textAlign = TextAlign.Start
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Hyperlink part
            Text(
                text = LanguageConfigs.getLanguage(ItemLanguage.LinkText).toString(),
                modifier = Modifier
                    .clickable {
                        // The target URL is read from LanguageConfigs at tap time, so it reflects
                        // the language map current when the user taps.
                        LinkHandler.openLink(
                            ctx,
                            LanguageConfigs.getLanguage(ItemLanguage.LinkLocation).toString()
                        )
                    }
                    .semantics { },
                color = Color.Blue,
                textDecoration = TextDecoration.Underline,
                textAlign = TextAlign.Start
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(
    navController: NavHostController,
    titleName: String,
    botAvatarUrl: String?,
    viewModelSettings: SettingViewModel,
) {
    // Observe settings changes to trigger re-composition when language changes
    val settingsEventsFlow: SettingsEventsFlow = MyIsolatedKoinContext.koin.get()
    // events() is collected with a null start value. Until the first settings event arrives,
    // languageChangeKey below stays "initial".
    val settingsEvent by settingsEventsFlow.events().collectAsState(null)

    // Get session to read the SDK mode
    val session = remember { MyIsolatedKoinContext.koin.get<Session>() }

    // Observe Pusher connection state to show visual indicator
    val chatManager = remember { MyIsolatedKoinContext.koin.get<ChatManager>() }

    // Debug: Verify we're collecting the same StateFlow instance
    Logger.log(LogLevelEnum.DEBUG, TAG, "📊 StateFlow reference: ${chatManager.pusherConnectionStateFlow}")

    // Collected here so the DEV socket indicator recomposes whenever the connection state changes.
    val pusherState by chatManager.pusherConnectionStateFlow.collectAsState()

    val sdkMode = session.sdkMode
    // The socket indicator appears only when the session is in SdkMode.DEV; every other mode hides
    // it.
    val showIndicator = sdkMode == SdkMode.DEV

    Logger.log(LogLevelEnum.DEBUG, TAG, "🔧 Socket Indicator Check: sdkMode=$sdkMode, showIndicator=$showIndicator, pusherState=$pusherState (recomposition)")

    // Use language code as key to force re-composition when language changes
    val languageChangeKey = when (val event = settingsEvent) {
        is SettingsEvents.LanguageChanged -> event.language
        else -> "initial"
    }
    Logger.log(LogLevelEnum.VERBOSE, TAG, "topBar recomposing with languageChangeKey='$languageChangeKey', event=$settingsEvent")
    Logger.log(LogLevelEnum.VERBOSE, TAG, "topBar settingsEventsFlow collected, event type: ${settingsEvent?.javaClass?.simpleName}")

    // Keyed on languageChangeKey, so a language switch resets any pending menu choice and closes
    // an open menu. For example, going from "en" to "nb" creates fresh state with itemMenu -1 and
    // expanded false.
    var itemMenu by remember(languageChangeKey) { mutableStateOf(-1) }
    var expanded by remember(languageChangeKey) { mutableStateOf(false) }
    // Destructures the MutableState into its value and setter. The back button calls
    // callClose(true), and the check below then finishes the hosting activity. This state is not
    // keyed on language, so it survives language changes.
    val (openAlertDialog, callClose) = remember { mutableStateOf(false) }

    // Refresh menu items whenever language changes by using languageChangeKey in remember
    val menuItems = remember(languageChangeKey) {
        // Labels are read from LanguageConfigs once per language key, with English fallbacks when
        // an entry is missing.
        val settingsLabel = LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) ?: run {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "menu ChatSettings missing in LanguageConfigs, fallback='Settings'")
            "Settings"
        }
        val cancelLabel = LanguageConfigs.getLanguage(ItemLanguage.CancelChatButton) ?: run {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "menu CancelChatButton missing in LanguageConfigs, fallback='Cancel chat'")
            "Cancel chat"
        }
        // Debug: Log menu resolution for current key
        Logger.log(
            LogLevelEnum.VERBOSE,
            TAG,
            "menu resolved menu items for key='$languageChangeKey': settings='$settingsLabel', cancel='$cancelLabel'"
        )
        Logger.log(LogLevelEnum.VERBOSE, TAG, "menu LanguageConfigs.languageMap size: ${LanguageConfigs.languageMap.size}")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "menu LanguageConfigs contains ChatSettings: ${LanguageConfigs.languageMap.containsKey(ItemLanguage.ChatSettings)}")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "menu LanguageConfigs contains CancelChatButton: ${LanguageConfigs.languageMap.containsKey(ItemLanguage.CancelChatButton)}")
        // The list order is the contract for when(itemMenu) below: index 0 is settings, 1 is
        // cancel, and 2 to 8 are the debug entries. Reordering or inserting items changes which
        // branch a tap runs. Indices 2 to 8 can only be chosen when Utils.isRunningLocally() adds
        // them.
        buildList {
            add(settingsLabel)
            add(cancelLabel)
            // Only show debug options when running locally
            if (Utils.isRunningLocally()) {
                add("Feedback")
                add("Trigger dialogue")
                add("Disconnect Socket Only")
                add("Reconnect Socket")
                add("Show Connection State")
                add("Full Disconnect")
                add("👻 Trigger Ghost Message")
            }
        }
    }

    // Collected as state so the title and the actions recompute whenever the destination changes.
    val navBackStackEntry by navController.currentBackStackEntryAsState()

    // The activity is finished on the recomposition that follows callClose(true). LocalContext
    // must be a ChatSDKActivity for this cast.
    if (openAlertDialog) {
        (LocalContext.current as ChatSDKActivity).finish()
    }

    // An empty route, when there is no back-stack entry, falls through to the else branch and
    // gives an empty title.
    val route = navBackStackEntry?.destination?.route ?: ""

    // Derive title directly from current destination route
    val title = when {
        route == "MainScreen" -> titleName
        route.startsWith("ImageDetails") -> "" // Full-screen image view - hide title
        route == "Language" -> LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageButton) ?: "Change Language"
        route == "Settings" -> LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) ?: stringResource(id = R.string.chat_settings)
        route.startsWith("DownloadPreview") -> LanguageConfigs.getLanguage(ItemLanguage.DownloadButton) ?: stringResource(id = R.string.download_conversation)
        else -> route
    }

    // itemMenu is set only by a menu tap. Each branch runs during the composition that follows,
    // and most of them reset itemMenu to -1 so a later recomposition does not repeat the action.
    when (itemMenu) {
        0 -> {
            // Settings option selected
            itemMenu = -1 // Reset menu state
            // Navigation is pushed from inside composition; the reset above keeps a later
            // recomposition from pushing again.
            MainNavigationCoordinator.pushSettingsViewController()
        }
        1 -> {
            // Cancel chat option selected
            itemMenu = -1 // Reset menu state
            // Message count and handover state are read here at tap time and decide which cancel
            // path runs.
            val session = MyIsolatedKoinContext.koin.get<Session>()
            val messages by session.messages.collectAsState()
            val handoverState by session.handoverState.collectAsState()

            // Track cancel chat button tap
            SentryHelper.addBreadcrumb(
                "cancel_flow",
                "Cancel chat menu tapped",
                null,
                mapOf(
                    "messageCount" to messages.size.toString(),
                    "handoverState" to handoverState.state.toString()
                )
            )

            // Debug logging
            Logger.log(LogLevelEnum.VERBOSE, TAG, "messagesCount: ${messages.size}")

            // If less than 3 messages, directly start over and finish activity
            if (messages.size < 3) {
                // Fewer than 3 messages skips every feedback form. For example, with 2 messages
                // startOver runs and then the activity finishes. The return leaves TopBar's body
                // at this point.
                SentryHelper.addBreadcrumb(
                    "cancel_flow",
                    "Quick cancel - less than 3 messages, calling startOver + finish",
                    null
                )
                viewModelSettings.startOver()
                (LocalContext.current as ChatSDKActivity).finish()
                return
            }

            // Check if handover is active
            val isHandoverActive = handoverState.state == HandoverState.STARTED
                    || handoverState.state == HandoverState.REQUESTED
                    || messages.any {
                it.systemDialogueCategory == SystemDialogueCategoryType.TAKEOVER &&
                        (it.systemDialogMessageType == SystemDialogueMessageType.START ||
                                it.systemDialogMessageType == SystemDialogueMessageType.END)
            }

            // Check if feedback forms exist
            val botFeedbackFormResult = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.BOT_CONVERSATION)
            val handoverFeedbackFormResult = KindlyUtils.settingsFormExistFor(TriggerTypeSDK.HANDOVER_CONVERSATION)

            val isHandoverFeedbackFormConfigured = handoverFeedbackFormResult.formExists

            // The handover form is shown only while it has not been shown before, that is, while
            // LifecycleVars.handoverFeedbackFormShowCount is at most 0.
            if (isHandoverActive && isHandoverFeedbackFormConfigured && LifecycleVars.handoverFeedbackFormShowCount <= 0) {

                // Make sure the handover form data is complete before showing it
                if (handoverFeedbackFormResult.form?.ratingScale == null || handoverFeedbackFormResult.form?.predefinedButtons == null || handoverFeedbackFormResult.form?.freeForm == null) {
                    // All three of ratingScale, predefinedButtons and freeForm must be present. If
                    // any one is null, the chat is ended instead of showing the form.
                    Logger.log(LogLevelEnum.WARNING, TAG, "handover form configuration exists but data is incomplete, ending chat")
                    ChatKindlySDK.endChat()
                    return
                }

                val context = LocalContext.current
                // During handover conversation and with configured feedback form
                Navigation.showFeedbackForm(
                    TriggerTypeSDK.HANDOVER_CONVERSATION,
                    onCancel = TopBarEndChatAction,
                    onSubmit = TopBarFeedbackStepHandler
                )
                return
            }

            // From here on the bot form path applies. This point is reached when no handover is
            // active, when no handover form is configured, or when the handover form was already
            // shown.
            if (!botFeedbackFormResult.formExists) {
                // No bot feedback form configured, end chat directly
                ChatKindlySDK.endChat()
                return
            }

            // Without bot form data the chat is ended directly
            val botFeedbackFormData = botFeedbackFormResult.form ?: run {
                ChatKindlySDK.endChat()
                return
            }

            // When a handover form is configured, the bot form follows it only if
            // allowBotFeedbackAfterHandoverFeedback is true, or if no handover form has been shown
            // yet. Without a handover form, the bot form is always shown here.
            if (isHandoverFeedbackFormConfigured) {
                if (botFeedbackFormData.allowBotFeedbackAfterHandoverFeedback == true) {
                    // Configuration allows showing bot feedback after handover
                    showBotFeedbackForm()
                } else {
                    // Show bot feedback form only if no handover feedback was shown
                    if (LifecycleVars.handoverFeedbackFormShowCount <= 0) {
                        showBotFeedbackForm()
                    }
                }
            } else {
                // Only bot form configured, show it
                showBotFeedbackForm()
            }
        }
        2 -> {
            // Debug: Feedback form
            LaunchedEffect(Unit) {
                itemMenu = -1 // Reset menu state
                Navigation.showFeedbackForm(
                    TriggerTypeSDK.BOT_CONVERSATION,
                    onCancel = TopBarNoopAction,
                    onSubmit = TopBarNestedFeedbackStepHandler
                )
            }
        }
        3 -> {
            // Debug: Trigger a particular dialogue
            ChatKindlySDK.triggerDialogue("42c5e88a-7a89-4a7a-b617-e92643662bcd")
        }
        4 -> {
            // Debug: Disconnect Pusher only
            val chatManager = MyIsolatedKoinContext.koin.get<ChatManager>()
            // Drops only the socket connection; branch 7 below also clears the connection state.
            chatManager.disconnectPusher()
            Toast.makeText(LocalContext.current, "Pusher disconnected manually (socket only)", Toast.LENGTH_SHORT).show()
            itemMenu = -1 // Reset menu state
        }
        5 -> {
            // Debug: Reconnect Pusher
            val chatManager = MyIsolatedKoinContext.koin.get<ChatManager>()
            chatManager.reconnectIfNeeded()
            Toast.makeText(LocalContext.current, "Attempting to reconnect Pusher", Toast.LENGTH_SHORT).show()
            itemMenu = -1 // Reset menu state
        }

        6 -> {
            // Debug: Show current connection state
            val chatManager = MyIsolatedKoinContext.koin.get<ChatManager>()
            // This local pusherState shadows the collected pusherState above, but only inside this
            // branch. It holds isPusherDisconnected() as text, not the state flow value.
            val kindlyState = chatManager.kindlyConnectionState().toString()
            val pusherState = chatManager.isPusherDisconnected().toString()
            Toast.makeText(
                LocalContext.current,
                "Kindly state: $kindlyState\nPusher disconnected: $pusherState",
                Toast.LENGTH_LONG
            ).show()
            itemMenu = -1 // Reset menu state
        }
        7 -> {
            // Debug: Full disconnect (both socket and state)
            val chatManager = MyIsolatedKoinContext.koin.get<ChatManager>()
            // Full disconnect of both socket and state. The toast text mirrors that difference
            // from branch 4.
            chatManager.disconnect()
            Toast.makeText(LocalContext.current, "Full disconnect (socket + state)", Toast.LENGTH_SHORT).show()
            itemMenu = -1 // Reset menu state
        }
        8 -> {
            // Debug: Trigger ghost message (metadata-only BOT message)
            triggerGhostMessage()
            itemMenu = -1 // Reset menu state
        }
    }

    // The header background colour comes from the SDK colour set, so it follows ColorKindly rather
    // than the Material theme.
    val colorsFloating = TopAppBarDefaults.topAppBarColors(
        containerColor = ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground),
    )
    TopAppBar(
        title = {
            val avatarUrl = botAvatarUrl

            if (!avatarUrl.isNullOrEmpty()) {
                // Remembered without a key, so once an image load fails, onError switches this
                // slot to the text-only layout for as long as it stays in composition.
                var showAvatar by remember { mutableStateOf(true) }
                if (showAvatar) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start // align the content at the start
                    ) {
                        // Coil loads the avatar with a crossfade and crops it into a 28 dp circle
                        // with a thin grey border beside the title.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(avatarUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Bot Avatar",
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .border(0.5.dp, Color.Gray, CircleShape)
                                .semantics { },
                            contentScale = ContentScale.Crop,
                            onError = { showAvatar = false }
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        Text(
                            text = title,
                            color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                            fontSize = 22.sp,
                            textAlign = TextAlign.Start,
                            style = TextStyle(fontFamily = FontFamily.SansSerif)
                        )
                    }
                } else {
                    Text(
                        text = title,
                        color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                        fontSize = 22.sp,
                        textAlign = TextAlign.Start,
                        style = TextStyle(fontFamily = FontFamily.SansSerif)
                    )
                }
            } else {
                Text(
                    text = title,
                    color = ColorKindly.getKindlyColor((ItemColor.ColorHeaderText)),
                    fontSize = 22.sp, // Set font size here
                    textAlign = TextAlign.Start, // Left-align the text
                    style = TextStyle(fontFamily = FontFamily.SansSerif) // Set font family here
                )
            }
        },
        navigationIcon = {
            Row(
                modifier = Modifier.padding(start = 4.dp), // Add some padding for spacing
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Show socket status indicator in DEV mode
                if (showIndicator) {
                    Logger.log(LogLevelEnum.DEBUG, TAG, "🟢 Rendering SocketStatusIndicator with pusherState=$pusherState")
                    SocketStatusIndicator(
                        pusherState = pusherState,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                } else {
                    Logger.log(LogLevelEnum.DEBUG, TAG, "🔴 NOT rendering SocketStatusIndicator (showIndicator=false)")
                }

                // popBackStack returns false when there is nothing to pop. In that case the close
                // flag is set, and the activity finishes on the next recomposition.
                IconButton(
                    onClick = {
                        // Go back, or close the chat when there is nothing to go back to
                        if (!navController.popBackStack()) {
                            callClose(true)
                        }
                    },
                    modifier = Modifier.semantics { }
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
            }
        },
        actions = {
            // Check if we're on ChatScreen (MainScreen route) to show overflow menu
            if (route == "MainScreen") {
                Spacer(
                    modifier = Modifier.padding(4.dp),
                )
                IconButton(
                    onClick = {
                        expanded = true
                    },
                    modifier = Modifier.semantics { }
                ) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                // Derives a shade from the configured background colour and applies it to both the
                // menu and each item, so they match.
                val backgroundDropdownMenu = ColorUtils.generateSubtleShade(
                    ColorKindly.getKindlyColor(ItemColor.ColorBackground)
                )

                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier
                        .background(backgroundDropdownMenu)
                        .semantics { }
                ) {
                    // Each item's list index becomes itemMenu, which is what ties the labels in
                    // menuItems to the branches of when(itemMenu).
                    menuItems.forEachIndexed { index, label ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                itemMenu = index
                                expanded = false
                            },
                            modifier = Modifier.background(backgroundDropdownMenu)
                        )
                    }
                }
            } else if (route.startsWith("DownloadPreview")) {
                // No actions on the download preview
            }
        },
        colors = colorsFloating
    )

}

/**
 * Adds a metadata-only BOT message to the session and to the chat list, for debugging.
 */
private fun triggerGhostMessage() {
    // Builds a BOT message with no visible content, adds it to the session list and then to the
    // chat view model, and fires the message-added event, in that order.
    Logger.log(LogLevelEnum.DEBUG, TAG, "👻 Triggering ghost message (metadata only, no UI elements)")

    val session = MyIsolatedKoinContext.koin.get<Session>()
    val messageViewModel = MyIsolatedKoinContext.koin.get<ChatViewModel>()

    // Generate ghost message ID
    val ghostMessageId = UUID.randomUUID().toString()

    // Create metadata-only ghost message
    val ghostMessage = MessageDataSDK(
        null,
        session.chatId,
        session.botId,
        session.chatId, // same value as the chat id
        "test",
        null,
        true,
        "BOT",
        null, null, null, null, null, null,
        emptyList(),
        null, null,
        emptyList(),
        null, null, null, null, null,
        emptyList(),
        "dialogue",
        UUID.randomUUID().toString(),
        "Ghost Message Metadata Title",
        null, null, null, null, null, null, null, null, null,
        emptyList(),
        null, null, null, null,
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
        null,
        ghostMessageId,
        null, null, null, null, null, null, null, null,
    )

    // Add to session messages
    val mutableList = session.messages.value as MutableList<MessageDataSDK>
    // Appends to the current list object held by session.messages in place rather than publishing
    // a new list. The count logged below therefore already includes the ghost message.
    mutableList.add(ghostMessage)

    // Convert to MessageChat and add to ChatViewModel UI state
    val messageChat = ghostMessage.toMessageChat()
    // The message is mapped to the chat UI model and added to the view model's list separately;
    // the session list above is not re-read for this.
    messageViewModel.addMessageToList(messageChat)

    // Emit message added event
    messageViewModel.emitMessageAddedEvent()

    Logger.log(LogLevelEnum.DEBUG, TAG, "👻 Ghost message added to session. Message count: ${session.messages.value.size}")
    Logger.log(LogLevelEnum.DEBUG, TAG, "👻 This message should be INVISIBLE in the UI (no composables will render)")
}

@Composable
private fun showBotFeedbackForm() {
    // Context is captured during composition and used later inside the cancel callback. It must be
    // a ChatSDKActivity for the cast there. This function is composable only so it can read
    // LocalContext, and it is called from the cancel branch of TopBar.
    val context = LocalContext.current
    val viewModelSettings: SettingViewModel = MyIsolatedKoinContext.koin.get()

    // On cancel the chat is reset, marked as ended, and the activity is finished, in that order.
    // Submitted steps go to BotFeedbackStepHandler, which does nothing.
    Navigation.showFeedbackForm(
        TriggerTypeSDK.BOT_CONVERSATION,
        onCancel = {
            viewModelSettings.startOver()
            LifecycleVars.chatWasEnded = true
            (context as ChatSDKActivity).finish()
        },
        onSubmit = BotFeedbackStepHandler
    )
}
