/*
 * Renders one chatbot button and routes its click by the button's type string to the view model,
 * an email or dial intent, a link opener, or a document picker. Picking a file is a two-step loop.
 * A click sets messageActions to FILE_PICKER, which makes a LaunchedEffect open the picker and
 * reset the flag. The picker result fills selectedMedia, which the next composition forwards URI
 * by URI to the view model and then clears. After every click, the optional
 * LifecycleVars.kindlyInterface is told of the press and the view model records the button as
 * clicked.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context
import android.content.Intent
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.emailTo
import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.chat.components.MessageActions
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

private const val TAG = "UIBotButton"
/**
 * Prepended to the button value to form the dial URI, so a value of 12345678 becomes tel:12345678.
 */
private const val prefixTel = "tel:"
@Composable
fun BotButton(
    button: ButtonChat,
    message: MessageChat,
    modifier: Modifier = Modifier,
    context: Context = LocalContext.current,
    viewModel : ChatViewModel,
    testTag: String = "",
) {

    // Reset to DEFAULT inside the effect right after launching, so each upload click opens the
    // picker once.
    var messageActions = remember { mutableStateOf(MessageActions.DEFAULT) }
    var selectedMedia = remember { mutableStateOf<List<Uri>?>(null) }

    val getMultipleContentsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { list ->
        if (list.size > 5) {
            // A selection of more than five files is dropped whole and nothing is uploaded. A
            // cancelled picker returns an empty list, which passes this check and is harmlessly
            // iterated.
            Toast.makeText(context, R.string.no_more_then_5, Toast.LENGTH_LONG).show()
        } else {
            selectedMedia.value = list
        }
    }


    // This runs during composition, so the value is set back to null after forwarding; otherwise
    // every later recomposition would resend the same files. Each file is tagged with the button
    // id, or an empty string when the id is null.
    selectedMedia.value?.let { uris ->
        for (value in uris) {
            viewModel.onReceivedUriFromGallery(value,button.id?:"")
        }
        selectedMedia.value = null
    }


    if(messageActions.value == MessageActions.FILE_PICKER) {
        // Keyed on Unit, the effect runs once while this branch stays composed. Resetting the
        // state removes the branch, so a later click composes it anew and launches again.
        LaunchedEffect(Unit) {
            getMultipleContentsLauncher.launch(arrayOf("application/pdf", "image/jpeg", "image/jpg", "image/gif", "image/png", "image/webp"))
            messageActions.value = MessageActions.DEFAULT
        }
    }else{
        Logger.log(LogLevelEnum.VERBOSE,TAG, messageActions.toString())
    }

    val containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
    val color = ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
    val enabled = !button.clicked

    // Only link buttons show an icon; every other type passes null.
    val icon = if(button.buttonType == "link") R.drawable.kindly_ic_link else null

    val myModifier = modifier
        .defaultMinSize(minHeight = 28.dp)
        .padding(
            end = 80.dp
        )
        .testTag(testTag)
    Column(
        modifier = myModifier,
        verticalArrangement = Arrangement.Top
    ) {
        // The test tag is the button id, or else the label lowercased with spaces turned to
        // underscores; for example, a label of "Talk to us" gives bot_button_talk_to_us.
        KindlyButton(
            modifier = modifier
                .padding(vertical = 0.dp)
                .fillMaxWidth()
            ,
            drawableRes = icon,
            text = button.label,
            onClick = {

                Utils.performButtonClickHaptic(context)


                when(button.buttonType){
                    "dialogue_trigger" -> viewModel.buttonClick(message, button)
                    "quick_reply" -> viewModel.buttonClick(message, button)
                    "abort_followup" -> viewModel.buttonClick(message, button)
                    "email" -> {
                        val content = "mailto:${button.value}"
                        // The mail app opens when no interface is registered or when the interface
                        // accepts the mailto content; if it returns false, nothing opens. The hook
                        // sees the prefixed string, while emailTo receives the bare value.
                        if( LifecycleVars.kindlyInterface == null || LifecycleVars.kindlyInterface?.shouldHandleLink(content) == true){
                            context.emailTo(button.value.toString())
                        }

                    }
                    "phone" -> {
                        val content = "${prefixTel}${button.value}"
                        if( LifecycleVars.kindlyInterface == null || LifecycleVars.kindlyInterface?.shouldHandleLink(content) == true){
                            Intent(Intent.ACTION_DIAL).also {
                                it.data = Uri.parse(content)
                                context.startActivity(it)
                            }
                        }

                    }
                    "link" -> {
                        // Unlike email and phone, link buttons are not checked with
                        // shouldHandleLink here; a null value does nothing.
                        button.value?.let {
                            LinkHandler.openLink(context, it)
                        }
                    }
                    "takeover_request" -> {

                        // The handover is requested before the button click is reported to the
                        // view model.
                        viewModel.handoverClick()
                        viewModel.buttonClick(message, button)
                    }

                    "upload_attachment" -> {
                        messageActions.value = MessageActions.FILE_PICKER
                    }

                }

                LifecycleVars.kindlyInterface?.didPressButton(
                    button,
                    viewModel.listMessages
                )

                viewModel.buttonClicked(button)

            },
            textColor = color,
            enabled = true,
            testTagValue = "bot_button_"+(button.id?:button.label.replace(" ","_").lowercase()),
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor,
            )
        )
    }
}
