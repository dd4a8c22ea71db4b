/*
 * Builds the callback for a connection response. It acts only while the passed scope is still
 * active; after cancellation it just logs and ignores the response.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectionResponse

internal fun ChatViewModel.connectionResponseListener(scope: CoroutineScope): (ConnectionResponse) -> Unit {
    return { data ->
        // Check if scope is still active before proceeding
        if (scope.isActive) {
            Logger.log(tag, "Initialized")
            connectAndSubscribe()
            // Both copies of the typing delay, here and in the store, get the same value.
            typingDelay = data.botTypingDuration.toLong()
            store.typingDelay = data.botTypingDuration.toLong()
        } else {
            Logger.log(tag, "Initialization cancelled, not proceeding with connectAndSubscribe")
        }
    }
}
