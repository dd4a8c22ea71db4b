/*
 * Suspends for delayMs without blocking a thread, then has the chat manager fetch and add the
 * latest messages.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.delay

internal class DelayedMessageFetcher(
    private val delayMs: Long,
    private val model: ChatViewModel,
) {
    suspend fun fetch() {
        delay(delayMs)
        model.chatManager.fetchAndAddLatestMessages()
    }
}
