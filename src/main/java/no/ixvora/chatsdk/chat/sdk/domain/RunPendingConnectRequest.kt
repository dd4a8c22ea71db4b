package no.ixvora.chatsdk.chat.sdk.domain

/**
 * Runs the queued connect request.
 */
internal suspend fun runPendingConnectRequest(pendingRequest: () -> Unit) {
    // The request is a plain lambda, so it runs to completion here.
    pendingRequest()
}
