/*
 * Suspends for the backoff delay, then runs the manager's latest-message fetch again with
 * retryCount one higher.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import kotlinx.coroutines.delay

internal suspend fun retryFetchLatestMessages(
    backoffDelay: Long,
    manager: ChatManager,
    retryCount: Int,
) {
    delay(backoffDelay)

    manager.fetchAndAddLatestMessages(
        retryCount = retryCount + 1,
    )
}
