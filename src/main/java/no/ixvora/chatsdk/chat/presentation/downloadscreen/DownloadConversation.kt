/*
 * Renders the screen for downloading a chat conversation. The top composable resolves a view
 * model, collects its state flow and picks what to draw for each state. The default and error
 * states both draw two buttons that ask the view model to download the conversation as HTML or
 * JSON. The loading state shows a spinner, the loaded state draws nothing, and the error state
 * also shows a long toast. A footer with the powered-by text and logo is drawn below the buttons.
 */
package no.ixvora.chatsdk.chat.presentation.downloadscreen

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.navigation.NavHostController
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.chat.components.LoadingComponent
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

@Composable
internal fun DownloadScreen(
    navController: NavHostController,
    startDestination: String,
) {
    // The view model is resolved from the SDK's isolated Koin context rather than a global one, so
    // it must be registered there or `get()` throws.
    val viewModel: DownloadConversationViewModel =
        KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
    // Reading `.value` here subscribes this composition to the flow, so every new emission
    // recomposes and re-evaluates the `when` below.
    val state = viewModel.stateFlow.collectAsState().value
    when (state) {
        is DownloadConversationUI.DefaultState -> {
            DownloadDefaultState(
                viewModel,
            )
        }

        is DownloadConversationUI.LoadingState -> {
            LoadingComponent()
        }

        is DownloadConversationUI.LoadedState -> {}
        is DownloadConversationUI.ErrorState -> {
            // The toast is shown once per error state, not on each recomposition while the state
            // stays ErrorState.
            val context = LocalContext.current
            // The effect is keyed on the state object, so a new error state that is not equal to
            // the previous one launches it again. The context is captured outside the effect
            // because composition locals can only be read in composable scope.
            LaunchedEffect(state) {
                Toast.makeText(
                    context,
                    R.string.error_connection,
                    Toast.LENGTH_LONG,
                ).show()
            }
            // The buttons stay on screen under the toast, so the user can request another download
            // right away.
            DownloadDefaultState(
                viewModel,
            )
        }

        else -> {}
    }
}

@Composable
internal fun DownloadDefaultState(viewModel: DownloadConversationViewModel) {
    // This column and the footer column below are emitted as siblings with no wrapping layout. How
    // they sit relative to each other depends on the layout that calls this function.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
                .semantics(mergeDescendants = false) {
                    testTag = "view_download_options"
                    contentDescription = "Download conversation options"
                },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The size and padding are shared by both buttons. Each button appends its own semantics,
        // so their test tags stay distinct.
        val modifier = Modifier.width(260.dp).padding(4.dp)
        // The label is the localized download text plus a format suffix. For example, "Download"
        // becomes "Download (HTML)". Only this button sets `textColor`; the JSON button keeps
        // KindlyButton's default.
        KindlyButton(
            modifier =
                modifier
                    .semantics(mergeDescendants = false) {
                        testTag = "button_download_html"
                        contentDescription = "Download conversation as HTML"
                    },
            text = LanguageConfigs.getLanguage(ItemLanguage.DownloadButton) + " ($HTML)",
            onClick = {
                viewModel.downloadConversation(Format.html)
            },
            textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
        )
        KindlyButton(
            modifier =
                modifier
                    .semantics(mergeDescendants = false) {
                        testTag = "button_download_json"
                        contentDescription = "Download conversation as JSON"
                    },
            text = LanguageConfigs.getLanguage(ItemLanguage.DownloadButton) + " ($JSON)",
            onClick = {
                viewModel.downloadConversation(Format.json)
            },
        )
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(id = R.string.powered_by),
                modifier = Modifier.padding(bottom = 6.dp),
                color = Color.Gray,
                fontSize = 16.sp,
            )
            // The logo has a null content description, so accessibility services skip it as
            // decoration.
            Image(
                painter = painterResource(id = R.drawable.kindly_ic_kindly),
                modifier = Modifier.wrapContentHeight(),
                contentScale = ContentScale.Inside,
                contentDescription = null,
            )
        }
    }
}

/**
 * These strings only build the button labels. The requested format comes from the `Format` value
 * passed to the view model, so editing them changes no request.
 */
private const val JSON = "JSON"
private const val HTML = "HTML"
