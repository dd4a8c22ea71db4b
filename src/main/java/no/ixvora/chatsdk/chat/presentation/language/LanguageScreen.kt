/*
 * Shows a language picker whose content depends on the state of a LanguageViewModel taken from the
 * isolated Koin container. LanguageScreen observes the view model's state flow and passes the
 * loaded list, if any, to LanguageState. LanguageState draws one button per named language and
 * highlights the current one. Tapping another language opens a confirmation dialog. Confirming
 * calls setLanguage, shows a loading overlay for a fixed half second, then calls onNavigate.
 */
package no.ixvora.chatsdk.chat.presentation.language

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.entites.SettingLanguage
import no.ixvora.chatsdk.chat.koin
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.chat.components.LoadingComponent
import no.ixvora.chatsdk.chat.presentation.components.GlobalConfirmationDialog
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.settings.BrandView
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun LanguageScreen(
    onNavigate: () -> Unit
) {
    // The view model is looked up in the SDK's own Koin context on every composition of this
    // function, not through the host app's DI.
    val model = MyIsolatedKoinContext.koin().get<LanguageViewModel>()
    // Reading `.value` from collectAsState makes this function recompose on each new emission of
    // stateFlow.
    val uiState = model.stateFlow.collectAsState().value

    // Any state other than these two renders nothing at all, not even the top bar.
    when (uiState) {
        is LanguageUIState.DefaultState ->
            LanguageState(onNavigate = onNavigate, viewModel = model)

        is LanguageUIState.LanguagesCompleted ->
            LanguageState(list = uiState.list, onNavigate = onNavigate, viewModel = model)

        else -> {
        }
    }
}

@Composable
fun LanguageState(
    list: List<SettingLanguage>? = null,
    onNavigate: () -> Unit,
    viewModel: LanguageViewModel
) {
    // Holds the language awaiting confirmation. A non-null value is what makes the dialog appear,
    // and setting it back to null dismisses it.
    var showConfirmationDialog by remember { mutableStateOf<SettingLanguage?>(null) }
    // Drives the LoadingComponent overlay between confirming and navigating away.
    var isLoading by remember { mutableStateOf(false) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on each composition and compared with every item's code to decide which button is
    // highlighted.
    val currentLanguageCode = viewModel.currentLanguageCode
    Scaffold(
        topBar = ComposableSingletonsLanguageScreen.changeLanguageTopBar
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
        ) {
            // The 120dp bottom padding keeps the centred content above the bottom of the Box,
            // where BrandView is also drawn.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 120.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Together with the matching spacer after the list, this splits the free height
                // equally, so the info text and list sit vertically centred.
                Spacer(Modifier.weight(1f))
                // Falls back to a built-in English sentence when LanguageConfigs has no entry.
                val infoText =
                    LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageText)
                        ?: "The chat will reset when you change the language"
                Text(
                    text = infoText,
                    modifier = Modifier
                        .padding(bottom = 28.dp)
                        .semantics {
                            testTag = "text_language_info"
                            contentDescription = "Language change information"
                        },
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )

                // In DefaultState the list is null, so only the info text is shown until
                // LanguagesCompleted arrives.
                list?.let { languages ->
                    LazyColumn(
                        modifier = Modifier
                            .wrapContentHeight()
                            .semantics {
                                testTag = "list_languages"
                                contentDescription = "Available languages"
                            },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Items whose name is null get no button at all, so they can never be
                        // chosen or end up in the dialog.
                        items(items = languages) { item ->
                            item.name?.let { name ->
                                val isSelected = item.code == currentLanguageCode
                                // Only used for the test tag. Several items with null codes would
                                // share the tag "button_language_unknown".
                                val languageCode = item.code ?: "unknown"
                                val textColor = if (isSelected) {
                                    Color.White
                                } else {
                                    val backgroundColor = Color.White
                                    ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
                                    ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black)
                                }
                                // The selected button takes its fill from the theme's button
                                // background colour with white content. Every other button has a
                                // white fill, and it uses the same colours when disabled.
                                val colors = if (isSelected) {
                                    ButtonDefaults.outlinedButtonColors(
                                        containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                                        contentColor = Color.White
                                    )
                                } else {
                                    val backgroundColor = Color.White
                                    ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
                                    val contentColor =
                                        ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black)
                                    ButtonDefaults.outlinedButtonColors(
                                        containerColor = backgroundColor,
                                        contentColor = contentColor,
                                        disabledContainerColor = backgroundColor,
                                        disabledContentColor = contentColor
                                    )
                                }
                                KindlyButton(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(50.dp)
                                        .semantics {
                                            testTag = "button_language_${languageCode}"
                                            contentDescription =
                                                if (isSelected) "$name, selected" else name
                                        },
                                    text = name,
                                    onClick = remember(isSelected, item) {
                                        {
                                            if (!isSelected) showConfirmationDialog = item
                                        }
                                    },
                                    textColor = textColor,
                                    colors = colors
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
            }

            BrandView()

            // Declared after the content inside the Box, so the overlay is drawn on top of the
            // list and branding.
            if (isLoading) LoadingComponent()

            showConfirmationDialog?.let { language ->
                val dialogTitle =
                    LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageButton)
                        ?: "Change Language"
                // The language name is appended to the same reset warning shown above the list.
                // For example, a language named "Norsk" yields "…change the language: Norsk".
                val dialogText =
                    (LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageText)
                        ?: "The chat will reset when you change the language") + ": ${language.name}"
                // The confirm label always comes from the platform's OK string. The cancel label
                // checks LanguageConfigs first and falls back to the platform's cancel string.
                val yesText = context.getString(android.R.string.ok)
                val noText =
                    (LanguageConfigs.getLanguage(ItemLanguage.CancelButton)
                        ?: context.getString(android.R.string.cancel))

                // onConfirm clears the pending language before starting the loader so the dialog
                // closes at once. setLanguage receives the item's code as is, which may be null.
                GlobalConfirmationDialog(
                    title = dialogTitle,
                    message = dialogText,
                    confirmText = yesText,
                    cancelText = noText,
                    iconRes = R.drawable.kindly_ic_language,
                    onConfirm = {
                        showConfirmationDialog = null
                        isLoading = true
                        viewModel.setLanguage(language.code)
                        scope.launch {
                            // A fixed 500ms pause, not tied to anything setLanguage does. Because
                            // the scope comes from rememberCoroutineScope, leaving the composition
                            // first cancels this block, and then onNavigate is not called.
                            delay(500)
                            isLoading = false
                            // The loader is switched off before navigating, so it is not left on
                            // if this screen stays in place.
                            onNavigate()
                        }
                    },
                    onCancel = remember { { showConfirmationDialog = null } }
                )
            }
        }
    }
}
