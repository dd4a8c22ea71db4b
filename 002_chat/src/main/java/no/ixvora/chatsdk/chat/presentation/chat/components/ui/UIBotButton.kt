/*
 * Renders one bot-supplied button in a chat message and handles what its tap asks for. BotButton
 * keeps three pieces of remembered state: a pending message action, a flag for the delete
 * confirmation dialog, and the documents the user picked. A tap hands callbacks to
 * handleBotButtonTap that can switch the action to FILE_PICKER or raise the dialog flag. The
 * recomposition that follows launches the system document picker or shows the dialog. Picked URIs
 * go to the view model one at a time and are then cleared, and each tap is also passed to the host
 * interface and the view model.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.actions.ChatActions
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.chat.components.MessageActions
import no.ixvora.chatsdk.chat.presentation.components.GlobalConfirmationDialog
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import java.util.Locale

private const val TAG = "UIBotButton"

@Composable
internal fun BotButton(
    button: ButtonChat,
    message: MessageChat,
    modifier: Modifier = Modifier,
    context: Context = LocalContext.current,
    viewModel: ChatViewModel,
    tag: String = "",
    params: Map<String, String>? = null
) {
    // Only FILE_PICKER has an effect here. It is reset to DEFAULT right after the picker is
    // launched, so each request opens the picker once.
    val messageAction = remember { mutableStateOf(MessageActions.DEFAULT) }
    val coroutineScope = rememberCoroutineScope()
    val confirmDeleteDialog = remember { mutableStateOf(false) }
    val selectedUris = remember { mutableStateOf<List<Uri>?>(null) }
    // Checked in the launcher callback. Picking 6 files shows a toast and drops all six rather
    // than keeping the first five. A cancelled picker returns an empty list, which is stored and
    // then forwards nothing.
    val maxSelectionCount = 5
    val selectMultipleFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.size > maxSelectionCount) {
            Toast.makeText(context, R.string.no_more_then_5, Toast.LENGTH_LONG).show()
        } else {
            selectedUris.value = uris
        }
    }

    // This runs during composition. Setting the state back to null causes another recomposition
    // that skips this block, so each picked URI is forwarded once.
    if (selectedUris.value != null) {
        selectedUris.value!!.forEach { uri ->
            val messageId = button.id ?: ""
            viewModel.onReceivedUriFromGallery(uri, messageId)
        }
        selectedUris.value = null
    }

    if (messageAction.value == MessageActions.FILE_PICKER) {
        // The Unit key runs the effect once while this branch stays composed. Resetting the action
        // to DEFAULT leaves the branch, so a later request enters it fresh and launches the picker
        // again.
        LaunchedEffect(Unit) {
            selectMultipleFileLauncher.launch(
                arrayOf(
                    "application/pdf",
                    "image/jpeg",
                    "image/jpg",
                    "image/gif",
                    "image/png",
                    "image/webp"
                )
            )
            messageAction.value = MessageActions.DEFAULT
        }
    } else {
        // Runs on every recomposition in which no picker request is pending.
        Logger.log(LogLevelEnum.VERBOSE, TAG, messageAction.toString())
    }

    // Show confirmation dialog if "delete chat" action is triggered
    if (confirmDeleteDialog.value) {
        // Each text uses the configured language string and falls back to a string resource or
        // fixed English text when that lookup returns null. On confirm, the dialog is hidden
        // before deletion starts. The screen is closed only when the context is a ChatSDKActivity.
        GlobalConfirmationDialog(
            title = LanguageConfigs.getLanguage(ItemLanguage.DeleteButton) ?: stringResource(R.string.delete_chat_log),
            message = LanguageConfigs.getLanguage(ItemLanguage.DeleteText)
                ?: "This will permanently delete your chat history. This action cannot be undone.",
            confirmText = LanguageConfigs.getLanguage(ItemLanguage.DeleteButton) ?: stringResource(R.string.delete_chat_log),
            cancelText = LanguageConfigs.getLanguage(ItemLanguage.CancelButton) ?: context.getString(
                android.R.string.cancel
            ),
            icon = R.drawable.kindly_ic_trash,
            onConfirm = {
                confirmDeleteDialog.value = false
                coroutineScope.launch {
                    // Delete the chat log and start a new session, then close the chat screen
                    ChatActions.deleteChatAndStartOver(
                        onFinished = {
                            (context as? ChatSDKActivity)?.finish()
                        }
                    )
                }
            },
            onDismiss = { confirmDeleteDialog.value = false }
        )
    }

    Column(
        modifier = modifier
            .defaultMinSize(minHeight = 28.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        val selectedAfterClicked = false
        val textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
        // The link icon appears only when the type is exactly "link"; every other type gets no
        // icon.
        val icon = if (button.buttonType == "link")
            R.drawable.kindly_ic_link
        else
            null
        // Used only for the test tag. A button with no id and the label "Talk to agent" gets
        // "talk_to_agent".
        val buttonId = button.id ?: button.label.replace(" ", "_").lowercase(Locale.ROOT)
        // On click, the haptic feedback plays first, then the tap handler runs, then the event
        // goes to the host interface when one is registered, and finally viewModel.buttonClicked
        // is called. Because selectedAfterClicked is false, the button stays enabled after a tap.
        KindlyButton(
            modifier = modifier.padding(vertical = 0.dp).fillMaxWidth(),
            iconResId = icon,
            onClick = {
                Utils.performButtonClickHaptic(context)
                handleBotButtonTap(
                    button = button,
                    message = message,
                    viewModel = viewModel,
                    scope = coroutineScope,
                    collectedContext = params,
                    ctx = context,
                    onRequestFilePicker = { messageAction.value = MessageActions.FILE_PICKER },
                    onRequestDeleteConfirmation = { confirmDeleteDialog.value = true },
                )
                /** Forward event */
                LifecycleVars.kindlyInterface?.didPressButton(button, viewModel.listMessages)
                viewModel.buttonClicked(button)
            },
            enabled = !selectedAfterClicked,
            text = button.label,
            textColor = textColor,
            colors = ButtonDefaults.buttonColors(containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)),
            testTag = "bot_button_$buttonId"
        )
    }
}
