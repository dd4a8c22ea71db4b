/*
 * Click handler that closes the download dialog, then starts downloadLinkLogs with the held use
 * case in a coroutine on the main dispatcher.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase

internal class DownloadLinkLogsClick(
    private val scope: CoroutineScope,
    private val showDownloadDialog: MutableState<Boolean>,
    private val downloadUseCase: GetDownloadLinkLogsUseCase,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before launching, so the dialog closes at once while the download
        // still runs.
        showDownloadDialog.value = false
        scope.launch(Dispatchers.Main) {
            downloadLinkLogs(downloadUseCase)
        }
    }
}
