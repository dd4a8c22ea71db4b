/*
 * Click handler that closes the download dialog, then runs downloadChat in a coroutine on the main
 * dispatcher, using the given scope.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

internal class DownloadChatClick(
    private val scope: CoroutineScope,
    private val showDownloadDialog: MutableState<Boolean>,
    private val downloadUseCase: GetDownloadLinkLogsUseCase,
) : () -> Unit {
    override fun invoke() {
        showDownloadDialog.value = false
        scope.launch(Dispatchers.Main) {
            // The format is fixed to Format.json, so this handler never asks for any other format.
            downloadChat(Format.json, downloadUseCase)
        }
    }
}
