/*
 * Starts a chat download when invoked as a suspend block, always requesting the HTML format by
 * passing the injected download-link use case to downloadChat.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

private class DownloadChatAction(
    private val downloadUseCase: GetDownloadLinkLogsUseCase
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloadChat(Format.html, downloadUseCase)
    }
}
