package no.ixvora.chatsdk.chat

/**
 * Provides authentication tokens to the SDK.
 */
fun interface KindlyAuthTokenProvider {
    /**
     * Returns a single authentication token.
     *
     * @param request The authentication request context.
     * @return A valid authentication token, or `null`.
     */
    suspend fun fetchToken(request: AuthTokenRequest): String?
}
