package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Calls the always callback
 */
private suspend fun Promise<*>.runAlwaysInner(block: () -> Unit) {
    // The callback runs without any check of this promise's state.
    block()
}
