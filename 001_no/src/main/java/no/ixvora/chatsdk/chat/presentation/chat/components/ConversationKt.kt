/*
 * Opens a file named by a chat action and draws one chat message. handleAction turns an OpenFile
 * path into a FileProvider content URI and starts an external viewer through a chooser, falling
 * back to the app's web view on any exception. ChatMessage stacks an optional centered timestamp
 * above the message body, which manageTypeOfMessage renders and to which it passes the click
 * callback.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.Action
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.TimeText
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation

fun handleAction(context: Context, action: Action) {
    when (action) {
        is Action.OpenFile -> {

            try {
                // The authority is the package name plus ".fileprovider"; getUriForFile throws if
                // the file lies outside the provider's configured paths, which sends control to
                // the catch branch.
                val uriForFile = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    File(action.path)
                )

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The read grant lets the viewer open the content URI; NO_HISTORY keeps the
                    // viewer out of the back stack.
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // The MIME type is always PDF, whatever the file's extension.
                    setDataAndType(uriForFile, "application/pdf")
                }
                context.startActivity(Intent.createChooser(intent, "Open file"))
            } catch (e: Exception) {
                // No viewer could be opened: show the file in the web view instead
                Navigation.displayWebView("file://${File(action.path).absolutePath}")
            }
        }
    }
}

@Composable
fun ChatMessage(
    chat: MessageChat,
    model: ChatViewModel,
    isMine: Boolean,
    showTime: Boolean,
    onClick: (String) -> Unit,
) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top
    ) {

        // The caller decides which messages show a time.
        if (showTime) {
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The language code from the cached settings is passed with the creation time.
                TimeText(chat.created, isMine, model.cacheSettings.languageCode)
            }
        }

        manageTypeOfMessage(chat, model, onClick)
    }
}
