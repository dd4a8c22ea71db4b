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

fun handleAction(ctx: Context, action: Action) {
    when (action) {
        is Action.OpenFile -> {
            try {
                val file = File(action.path)
                // The authority is the package name plus .fileprovider; getUriForFile throws when
                // the file lies outside that provider's configured paths, which sends control to
                // the catch below.
                val uri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The read grant lets the chosen app open this content URI; NO_HISTORY keeps
                    // the viewer out of the back stack once left.
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    setDataAndType(uri, "application/pdf")
                }
                ctx.startActivity(Intent.createChooser(intent, "Open file"))
            } catch (e: Exception) {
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
    handleCommand: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
                    .padding(
                        vertical = 12.dp
                    ),
        verticalArrangement = Arrangement.Top
    ) {
        // isMine only reaches TimeText; the body below gets chat, model and handleCommand.
        if (showTime) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                TimeText(chat.created, isMine, model.cacheSettings.languageCode)
            }
        }

        manageTypeOfMessage(
            chat,
            model,
            handleCommand,
        )
    }
}
