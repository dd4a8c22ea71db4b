package no.ixvora.chatsdk.chat.sdk.domain

import kotlinx.coroutines.delay

/** Waits for a backoff delay and retries fetching latest messages. */
internal suspend fun retryFetchAndAddLatestMessages(backoffDelay: Long, manager: ChatManager, retryCount: Int) {
    delay(backoffDelay)
    // Passes the next attempt number, so attempt 0 retries as 1.
    manager.fetchAndAddLatestMessages(retryCount + 1)
}
