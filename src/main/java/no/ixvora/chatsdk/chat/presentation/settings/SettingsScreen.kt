/*
 * Builds the chat settings screen. It offers four actions: change language (only when more than
 * one language is configured), start over, delete the chat log, and download the conversation. Its
 * view model, cache settings and download use case all come from the isolated Koin container.
 * Buttons either call the view model or raise local dialog flags. The view model's settingsData
 * state then decides what happens next: navigating, showing the brand footer, closing the
 * activity, or showing toasts. Picking a download format runs downloadChat in a coroutine.
 * downloadChat records a UI event, fetches the content, stores it in DownloadContentHolder and
 * asks Navigation to open the preview.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetDialog
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetItem
import no.ixvora.chatsdk.chat.presentation.components.GlobalConfirmationDialog
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.downloadpreview.DownloadContentHolder
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

/**
 * Log tag used by the error log in downloadChat when the download event cannot be emitted.
 */
private const val TAG = "SettingsScreen"

/**
 * Entry composable for settings. onNavigate is called only from the change-language button, with
 * ScreenType.Language; every other action goes through the view model or the dialogs below.
 */
@Composable
internal fun SettingsScreen(onNavigate: (screenType: ScreenType) -> Unit) {
    // Resolved with koin.get() on every recomposition rather than remembered, so whether the same
    // instance returns depends on how it is registered in that container.
    val viewModel: SettingViewModel =
        MyIsolatedKoinContext.koin.get()
    val cacheSettings = MyIsolatedKoinContext.koin.get<CacheSettings>()
    val downloadUseCase: GetDownloadLinkLogsUseCase = MyIsolatedKoinContext.koin.get()
    // Each new settingsData value recomposes the screen, and the when block near the end reacts to
    // it.
    val uiState = viewModel.settingsData.collectAsState()
    // Tied to this composition, so a download still running when the screen leaves composition is
    // cancelled before its dialog flag is reset.
    val coroutineScope = rememberCoroutineScope()

    // 🔥 TrackMetric screen view when this screen is first displayed
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition, not on
        // recomposition.
        MetricsService.trackScreenView("settings")
    }
    // Show for downloading chat
    val showDownloadDialog = remember { mutableStateOf(false) }
    // Plain remember, so both dialog flags go back to false if the activity is recreated.
    val showDeleteConfirmationDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Screen size in pixels
    val configuration = context.resources.configuration
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels by multiplying by density; for example, 360 dp at density 3.0 gives
    // 1080 px.
    val screenWidth = configuration.screenWidthDp * density
    val screenHeight = configuration.screenHeightDp * density

    // The padding supplied by the scaffold is applied first, so the centred content starts below
    // the language top bar.
    Scaffold(topBar = { SettingsTopBarLanguage() }) { paddingValues ->
        Box(
            modifier =
            Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
                .wrapContentSize(Alignment.Center)
                .pointerInput(Unit) { },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.Center),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val buttonModifier = Modifier.fillMaxWidth().align(Alignment.CenterHorizontally)
                // Shared by all buttons. Height 50 dp and full width come before the horizontal
                // padding, so each button's content is 16 dp narrower than the row.
                val baseModifier =
                    Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .align(Alignment.CenterHorizontally)
                        .padding(horizontal = 8.dp)

                // Change language button
                val numLanguages = cacheSettings.getSettings()?.settings?.languages?.size
                // Missing settings or a missing language list gives null, which counts as 0. The
                // button therefore appears only for two or more languages: one language hides it,
                // three show it.
                if ((numLanguages ?: 0) > 1) {
                    // Each label prefers the configured LanguageConfigs text and falls back to the
                    // bundled string resource when that lookup returns null.
                    KindlyButton(
                        modifier = baseModifier.semantics { },
                        drawableRes = R.drawable.kindly_ic_language,
                        text = LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageButton)
                            ?: stringResource(R.string.change_language),
                        onClick = { onNavigate(ScreenType.Language) }
                    )
                    // Kept inside the if, so the gap disappears together with the language button.
                    Spacer(modifier = Modifier.height(5.dp))
                }
                // Start over button
                KindlyButton(
                    modifier = baseModifier.semantics { },
                    drawableRes = R.drawable.kindly_ic_start_over,
                    text = LanguageConfigs.getLanguage(ItemLanguage.StartOverButton)
                        ?: stringResource(R.string.start_over),
                    onClick = { viewModel.startOver() }
                )

                // Same 5 dp gap used between every pair of buttons.
                Spacer(modifier = Modifier.height(5.dp))

                // delete chat log button
                KindlyButton(
                    modifier = baseModifier.semantics { },
                    drawableRes = R.drawable.kindly_ic_trash,
                    text = LanguageConfigs.getLanguage(ItemLanguage.DeleteButton)
                        ?: stringResource(R.string.delete_chat_log),
                    onClick = { showDeleteConfirmationDialog.value = true }
                )

                Spacer(modifier = Modifier.height(5.dp))

                // Download conversation button
                KindlyButton(
                    modifier = baseModifier.semantics { },
                    drawableRes = R.drawable.kindly_ic_download,
                    text = LanguageConfigs.getLanguage(ItemLanguage.DownloadButton)
                        ?: stringResource(R.string.download_conversation),
                    onClick = { showDownloadDialog.value = true }
                )
            }

            // The sheet stays open while its flag is true. Either format closes it only after
            // downloadChat returns, so it remains visible during the request.
            if (showDownloadDialog.value) {
                val downloadTitle = LanguageConfigs.getLanguage(ItemLanguage.DownloadButton) ?: stringResource(
                    R.string.download_conversation)
                val downloadDescription = LanguageConfigs.getLanguage(ItemLanguage.DownloadFormatText)
                    ?: stringResource(R.string.kindly_download_format_text)
                ActionSheetDialog(
                    title = downloadTitle,
                    message = downloadDescription,
                    items = listOf(
                        ActionSheetItem(text = "HTML",
                            onClick = {
                                coroutineScope.launch {
                                    // Suspends until the event is sent and the use case finishes,
                                    // including the preview navigation on the handled result.
                                    downloadChat(Format.html, downloadUseCase)
                                    showDownloadDialog.value = false
                                }
                            }
                        ),
                        ActionSheetItem(text = "JSON",
                            onClick = {
                                coroutineScope.launch {
                                    downloadChat(Format.json, downloadUseCase)
                                    showDownloadDialog.value = false
                                }
                            }
                        ),
                    ),
                    onDismiss = { showDownloadDialog.value = false }
                )
            }

            // Delete confirmation dialog
            if (showDeleteConfirmationDialog.value) {
                // Confirming calls deleteLogs and closes the dialog. The closing of the activity
                // follows later, driven by the DeleteChatLogState branch below. Unlike the other
                // labels, the message falls back to a fixed English sentence rather than a
                // resource.
                GlobalConfirmationDialog(
                    title = LanguageConfigs.getLanguage(ItemLanguage.DeleteButton)
                        ?: stringResource(R.string.delete_chat_log),
                    message = LanguageConfigs.getLanguage(ItemLanguage.DeleteText)
                        ?: "This will permanently delete your chat history. This action cannot be undone.",
                    confirmText = LanguageConfigs.getLanguage(ItemLanguage.DeleteButton)
                        ?: stringResource(R.string.delete_chat_log),
                    cancelText = LanguageConfigs.getLanguage(ItemLanguage.CancelButton)
                        ?: LocalContext.current.getString(
                            android.R.string.cancel
                        ),
                    iconRes = R.drawable.kindly_ic_trash,
                    onConfirm = {
                        viewModel.deleteLogs()
                        showDeleteConfirmationDialog.value = false
                    },
                    onCancel = { showDeleteConfirmationDialog.value = false }
                )
            }

            // Maps each state to its output on every recomposition. Start over pops navigation to
            // the root, and the default state shows the brand footer. Server errors show the
            // errorString toast. Any other state renders nothing extra here.
            when (uiState.value) {
                is SettingsUiState.CompleteStartOverState -> MainNavigationCoordinator.popToRootViewController()
                is SettingsUiState.DefaultState -> BrandView()
                is SettingsUiState.DeleteChatLogState -> {
                    // A deleted log also restarts the conversation before the hosting activity is
                    // closed, once per state. The context must be a ChatSDKActivity, or the cast throws.
                    val context = LocalContext.current
                    LaunchedEffect(uiState.value) {
                        viewModel.startOver()
                        (context as ChatSDKActivity).finish()
                    }
                }

                is SettingsUiState.ErrorConnectionState -> {
                    // The footer stays visible. The toast is keyed on the state value, so it shows
                    // once per new error state rather than on each recomposition.
                    BrandView()
                    // This is a string resource id, so makeText resolves the text from resources.
                    val error = R.string.error_connection
                    val context = LocalContext.current
                    LaunchedEffect(uiState.value) {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                    }
                }

                is SettingsUiState.ServerErrorState -> Toast.makeText(
                    LocalContext.current,
                    (uiState.value as SettingsUiState.ServerErrorState).errorString,
                    Toast.LENGTH_LONG
                ).show()

                else -> {}
            }
        }
    }
}

/**
 * Footer showing the "powered by" label with the logo, and beneath it the SDK version prefixed
 * with "v". Bottom arrangement plus 46 dp of bottom padding keeps it near the screen's lower edge.
 */
@Composable
fun BrandView() {
    Column(
        modifier =
        Modifier
            .padding(bottom = 46.dp)
            .fillMaxSize()
            .semantics { },
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Text(
                text = stringResource(R.string.powered_by),
                modifier = Modifier.padding(end = 4.dp, bottom = 5.dp),
                color = Color.Gray,
                fontSize = 16.sp
            )

            // contentDescription is null, so accessibility services treat the logo as decoration.
            Image(
                painter = painterResource(R.drawable.kindly_ic_kindly),
                contentDescription = null,
                modifier = Modifier.wrapContentHeight().semantics { },
                contentScale = ContentScale.Inside
            )
        }

        // KindlyVersionId

        Text(
            text = "v${KindlyUtils.getSDKVersion()}",
            fontSize = 12.sp,
            color = Color(0xFF9BA3B2),
            modifier = Modifier.padding(top = 4.dp).semantics { }
        )
    }
}

/**
 * Sends a DOWNLOAD_CHAT UI event, then fetches the chat in the requested format. The event step
 * sits in its own try, so a failed session lookup or emission is only logged and the download
 * still runs.
 */
internal suspend fun downloadChat(format: Format, downloadChatUseCase: GetDownloadLinkLogsUseCase) {
    // Emit DOWNLOAD_CHAT UI event for metric tracking (always user action)
    try {
        // Read from the root scope of the isolated container. A null chatId becomes an empty
        // string in both chatId and sessionId.
        val session = MyIsolatedKoinContext.koin.scopeRegistry.rootScope.get<Session>()
        // The timestamp is seconds as a Double: 1234567 ms divided by 1000.0 gives 1234.567.
        KindlyEventManager.emitUI(
            KindlyEventUIAction(
                type = KindlyUIActionType.DOWNLOAD_CHAT,
                source = "user",  // User is always the actor for downloads
                chatId = session.chatId ?: "",
                value = mapOf(
                    "timestamp" to (System.currentTimeMillis() / 1000.0),
                    "sessionId" to (session.chatId ?: ""),
                    "format" to format.name
                )
            )
        )
    } catch (e: Exception) {
        Logger.log(LogLevelEnum.ERROR, TAG, "error in download chat UI event emission: ${e.stackTraceToString()}")
    }

    // The first lambda receives a result with first and second parts and stores them with the
    // format. The second lambda is empty, so that outcome stores nothing and opens no preview.
    downloadChatUseCase.run(format)
        .fold({ result ->
            DownloadContentHolder.storeDownloadContent(result.second, format, result.first)
            // Passes the fixed label "downloaded" and the enum name, for example "html" for
            // Format.html.
            Navigation.displayDownloadPreview("downloaded", format.name)
        }, { })
}
