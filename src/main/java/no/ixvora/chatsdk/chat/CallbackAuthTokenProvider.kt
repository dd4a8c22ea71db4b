package no.ixvora.chatsdk.chat

import kotlinx.coroutines.Deferred

/**
 * Adapter that maps the legacy callback-style `authTokenCallback` into the
 * structured [KindlyAuthTokenProvider] interface by awaiting the returned
 * `Deferred`.
 */
internal class CallbackAuthTokenProvider(
    private val callback: (chatId: String) -> Deferred<String?>,
) : KindlyAuthTokenProvider {
    /**
     * Only chatId reaches the callback, so reason is dropped; await rethrows if the Deferred
     * fails.
     */
    override suspend fun fetchToken(request: AuthTokenRequest): String? =
        callback(request.chatId).await()
}
