/*
 * Shows the chat SDK's settings screen: a centred column of action buttons above a footer with the
 * brand and SDK version. Each button click is logged as a breadcrumb and a metrics event, and then
 * either navigates, calls the settings view model, or sets a remembered flag that opens a dialog.
 * The download sheet hands the chosen format to the export action. The delete dialog calls the
 * view model's delete. The view model's settingsData state drives the start-over button's loading
 * look, and a final when block reacts to it by returning to the root screen, closing the activity,
 * or showing a toast.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.actions.ChatActions
import no.ixvora.chatsdk.chat.presentation.chat.components.ButtonState
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetDialog
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetItem
import no.ixvora.chatsdk.chat.presentation.components.GlobalConfirmationDialog
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

private const val TAG = "SettingsScreen"

/**
 * Records a settings button click as a breadcrumb and a metrics event
 */
private fun trackSettingsClick(buttonId: String) {
    // The breadcrumb goes to Sentry under the "ui.settings" category, and the button id is
    // embedded in the message so the trail shows which button was pressed.
    SentryHelper.addBreadcrumb(
        category = "ui.settings",
        message = "Settings button clicked: $buttonId",
        null
    )
    // The second argument "settings" files the click under the same screen name that
    // SettingsScreen passes to trackScreenView, so clicks and views can be matched.
    MetricsService.trackButtonClick(buttonId, "settings")
}

/**
 * onNavigate is used only by the language button, with ScreenType.Language. Start over and delete
 * go through the view model, and a finished start over returns to the root through
 * MainNavigationCoordinator rather than through this callback.
 */
@Composable
fun SettingsScreen(
    onNavigate: (ScreenType) -> Unit,
) {
    // The view model, cached settings and download use case come from SDKDependencies instead of
    // parameters. The use case is only passed on to the download actions in the format sheet.
    val model = SDKDependencies.createSettingViewModel()
    val cacheSettings = SDKDependencies.cacheSettings
    val downloadUseCase = SDKDependencies.createGetDownloadLinkLogsUseCase()

    // collectAsState turns settingsData into Compose state, so reading settingsState.value below
    // makes the screen recompose whenever the view model publishes a new SettingsUiState.
    val settingsState = model.settingsData.collectAsState()
    // Coroutines launched from the download sheet run in this scope, which belongs to
    // SettingsScreen and not to the sheet, so they continue after the sheet closes and are
    // cancelled only when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Track if we have multiple languages to show language button
    val hasMultipleLanguages = (cacheSettings.settings?.settings?.languages?.size ?: 0) > 1

    // Track settings viewed
    LaunchedEffect(Unit) {
        // Keyed on Unit, this block runs once each time the screen enters composition, not on
        // every recomposition. The breadcrumbs below list the buttons the screen renders, so the
        // language entry uses the same condition as its button. For example, null or single-entry
        // languages produce three breadcrumbs, and two languages produce four.
        MetricsService.trackScreenView("settings")

        // Track menu item presence
        if (hasMultipleLanguages) {
            SentryHelper.addBreadcrumb(
                category = "ui.settings",
                message = "Settings menu item added: settings_change_language",
                null
            )
        }
        // The other three entries are recorded without a condition because their buttons are
        // always drawn.
        SentryHelper.addBreadcrumb(
            category = "ui.settings",
            message = "Settings menu item added: settings_start_over",
            null
        )
        SentryHelper.addBreadcrumb(
            category = "ui.settings",
            message = "Settings menu item added: settings_delete_chat",
            null
        )
        SentryHelper.addBreadcrumb(
            category = "ui.settings",
            message = "Settings menu item added: settings_download_chat",
            null
        )
    }

    // Dialog states
    var openDownloadDialog by remember {
        // Set to true by the download button and set back to false by every sheet action and by
        // dismissal. remember keeps the value across recompositions but not across recreation of
        // the activity.
        mutableStateOf(false)
    }
    // Controls the delete confirmation. It is cleared before deleteLogs runs, so the dialog
    // disappears whether or not the delete succeeds.
    var showAlertDialog by remember { mutableStateOf(false) }

    // The empty topBar leaves the Scaffold giving only insets, which are applied as padding to the
    // Box that holds the buttons, the dialogs and the state-dependent views.
    Scaffold(
        topBar = {},
    ) { paddingValues ->
        Box(
            Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
                .wrapContentSize(Alignment.Center),
            contentAlignment = Alignment.Center
        ) {
            // The buttons sit in this Column. The dialogs and the state views drawn after it are
            // siblings in the same Box, so BrandView is stacked over the full area and pushed to
            // the bottom.
            Column(
                Modifier
                    .fillMaxSize()
                    .wrapContentSize(Alignment.Center),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val centeredModifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)

                // Language button (only shown when there are multiple languages)
                if (hasMultipleLanguages) {
                    // Every label tries LanguageConfigs first. When that returns null, the elvis
                    // operator falls back to the bundled string resource, so a missing translation
                    // still shows text.
                    KindlyButton(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .align(Alignment.CenterHorizontally)
                                .padding(horizontal = 8.dp)
                                .semantics {
                                    // The test tag and content description are fixed English
                                    // strings and do not follow the configured language, which
                                    // keeps UI tests stable.
                                    testTag = "button_settings_change_language"
                                    contentDescription = "Change language"
                                },
                        iconResId = R.drawable.kindly_ic_language,
                        text = LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageButton)
                            ?: stringResource(R.string.change_language),
                        onClick = {
                            trackSettingsClick("change_language")
                            onNavigate(ScreenType.Language)
                        }
                    )
                    // The spacer sits inside the same if as the button, so no extra gap appears
                    // above start over when the language button is hidden.
                    Spacer(
                        modifier =
                            Modifier
                                .height(5.dp)
                    )
                }

                // Start over button
                KindlyButton(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .align(Alignment.CenterHorizontally)
                            .padding(horizontal = 8.dp)
                            .semantics {
                                testTag = "button_settings_start_over"
                                contentDescription = "Start over"
                            },
                    iconResId = R.drawable.kindly_ic_start_over,
                    text = LanguageConfigs.getLanguage(ItemLanguage.StartOverButton)
                        ?: stringResource(R.string.start_over),
                    buttonState =
                        if (settingsState.value is SettingsUiState.LoadingStartOverState) {
                            // The spinner shows only while the state is LoadingStartOverState;
                            // every other state, including errors, draws the normal button. A
                            // click does not change this directly: the loading look appears only
                            // once the view model publishes that state.
                            ButtonState.Loading
                        } else {
                            ButtonState.Normal
                        },
                    onClick = {
                        trackSettingsClick("start_over")
                        model.startOver()
                    }
                )
                Spacer(
                    modifier =
                        Modifier
                            .height(5.dp)
                )

                // Delete chat log button
                KindlyButton(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .align(Alignment.CenterHorizontally)
                            .padding(horizontal = 8.dp)
                            .semantics {
                                // Clicking delete removes nothing by itself. It only raises the
                                // confirmation dialog, and deletion happens in that dialog's
                                // positive action.
                                testTag = "button_settings_delete_chat"
                                contentDescription = "Delete chat log"
                            },
                    iconResId = R.drawable.kindly_ic_trash,
                    text = LanguageConfigs.getLanguage(ItemLanguage.DeleteButton)
                        ?: stringResource(R.string.delete_chat_log),
                    onClick = {
                        trackSettingsClick("delete_chat")
                        showAlertDialog = true
                    }
                )
                Spacer(
                    modifier =
                        Modifier
                            .height(5.dp)
                )

                // Download chat button
                KindlyButton(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .align(Alignment.CenterHorizontally)
                            .padding(horizontal = 8.dp)
                            .semantics {
                                // This button only opens the format sheet; the export starts when
                                // a format is chosen there.
                                testTag = "button_settings_download"
                                contentDescription = "Download conversation"
                            },
                    iconResId = R.drawable.kindly_ic_download,
                    text = LanguageConfigs.getLanguage(ItemLanguage.DownloadButton)
                        ?: stringResource(R.string.download_conversation),
                    onClick = {
                        trackSettingsClick("download_chat")
                        openDownloadDialog = true
                    }
                )
            }
            if (openDownloadDialog) {
                // Each item closes the sheet first and then launches the export, so the sheet is
                // gone before downloadChat suspends.
                ActionSheetDialog(
                    title = LanguageConfigs.getLanguage(ItemLanguage.DownloadButton)
                        ?: stringResource(R.string.download_conversation),
                    message =
                        LanguageConfigs.getLanguage(ItemLanguage.DownloadFormatText)
                            ?: stringResource(R.string.kindly_download_format_text),
                    actionSheetItems = listOf(
                        ActionSheetItem(label = "HTML", onClick = {
                            openDownloadDialog = false
                            scope.launch(Dispatchers.Main) {
                                // The "HTML" and "JSON" labels are fixed text and are not looked
                                // up in LanguageConfigs like the other strings.
                                downloadChat(Format.Html, downloadChatUseCase = downloadUseCase)
                            }
                        }),
                        ActionSheetItem(label = "JSON", onClick = {
                            openDownloadDialog = false
                            scope.launch(Dispatchers.Main) {
                                downloadChat(Format.Json, downloadChatUseCase = downloadUseCase)
                            }
                        })
                    ),
                    onDismissRequest = {
                        openDownloadDialog = false
                    }
                )
            }
            if (showAlertDialog) {
                // The description has no string resource fallback: when DeleteText is not
                // configured, the hard-coded English sentence is shown. The cancel label falls
                // back to Android's own cancel string, read through the current Context.
                GlobalConfirmationDialog(
                    title =
                        LanguageConfigs.getLanguage(ItemLanguage.DeleteButton)
                            ?: stringResource(R.string.delete_chat_log),
                    description = LanguageConfigs.getLanguage(ItemLanguage.DeleteText)
                        ?: "This will permanently delete your chat history. This action cannot be undone.",
                    positiveText =
                        LanguageConfigs.getLanguage(ItemLanguage.DeleteButton) ?: stringResource(R.string.delete_chat_log),
                    negativeText = LanguageConfigs.getLanguage(ItemLanguage.CancelButton)
                        ?: LocalContext.current.getString(android.R.string.cancel),
                    iconResId = R.drawable.kindly_ic_trash,
                    onPositiveClick = {
                        showAlertDialog = false
                        model.deleteLogs()
                    },
                    onNegativeClick = {
                        showAlertDialog = false
                    }
                )
            }
            // The whole when is composable code that runs again on every recomposition. Branches
            // that wrap their work in LaunchedEffect run it once per state value, while direct
            // calls repeat each time the branch is composed.
            when (settingsState.value) {
                is SettingsUiState.CompleteStartOverState -> {
                    // This call runs directly in composition rather than in an effect, so it
                    // executes each time this branch is composed while the state stays
                    // CompleteStartOverState.
                    MainNavigationCoordinator.popToRootViewController()
                }
                is SettingsUiState.LoadingStartOverState -> {
                    // While start over is in progress, the footer stays visible and the start-over
                    // button above shows its loading look.
                    BrandView()
                }
                is SettingsUiState.DeleteChatLogState -> {
                    // After the log is deleted, start over runs and then the host closes, once per
                    // state. The cast requires this screen to be hosted in ChatSDKActivity; any other
                    // host throws ClassCastException here.
                    val context = LocalContext.current
                    LaunchedEffect(settingsState.value) {
                        model.startOver()
                        (context as ChatSDKActivity).finish()
                    }
                }
                is SettingsUiState.ErrorConnectionState -> {
                    // On a connection error the footer stays visible. The effect keyed on the
                    // state value shows the long toast once for each distinct error state, not on
                    // every recomposition.
                    BrandView()
                    val context = LocalContext.current
                    LaunchedEffect(settingsState.value) {
                        Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show()
                    }
                }
                is SettingsUiState.DefaultState -> {
                    BrandView()
                }
                is SettingsUiState.ServerErrorState -> {
                    // settingsState.value is a property read, so Kotlin cannot smart-cast it and
                    // the explicit cast is needed to reach errorString. The toast is made directly
                    // in composition, and this branch draws no footer.
                    Toast.makeText(
                        LocalContext.current,
                        (settingsState.value as SettingsUiState.ServerErrorState).errorString,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}

/**
 * Stacks a "powered by" row with the logo and a version line, aligned to the bottom centre of
 * whatever space the caller gives it, 46dp above the bottom edge.
 */
@Composable
fun BrandView() {
    Column(modifier =
        Modifier
            .padding(bottom = 46.dp)
            .fillMaxSize()
            .semantics {
                testTag = "view_brand"
                contentDescription = "Brand information"
            },
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Text(
                text = stringResource(R.string.powered_by),
                Modifier.padding(end = 4.dp, bottom = 5.dp),
                color = Color.Gray,
                fontSize = 16.sp
            )
            Image(
                painter = painterResource(id = R.drawable.kindly_ic_kindly),
                contentDescription = null,
                Modifier
                    .wrapContentHeight()
                    .semantics {
                        testTag = "image_brand_logo"
                        contentDescription = "Kindly logo"
                    },
                contentScale = ContentScale.Inside
            )
        }
        // The version is prefixed with "v", so a getSDKVersion result of "1.2.3" is shown as
        // "v1.2.3".
        Text(
            text = "v${KindlyUtils.getSDKVersion()}",
            Modifier
                .padding(top = 4.dp)
                .semantics {
                    testTag = "text_sdk_version"
                    contentDescription = "SDK version"
                },
            color = Color(0xFF9BA3B2),
            fontSize = 12.sp
        )
    }
}

/**
 * A suspend wrapper that only forwards the chosen format and use case to ChatActions.exportChat.
 * Because it suspends, the sheet actions call it from scope.launch rather than directly from the
 * click handler.
 */
private suspend fun downloadChat(
    format: Format,
    downloadChatUseCase: GetDownloadLinkLogsUseCase,
) {
    ChatActions.exportChat(format = format, downloadChatUseCase = downloadChatUseCase)
}
