package no.ixvora.chatsdk.chat

/**
 * Provides authentication credentials to the SDK.
 */
fun interface KindlyAuthCredentialsProvider {
    /**
     * Returns authentication credentials for the given request.
     *
     * @param request The authentication request context.
     * @return Credentials containing the tokens to use.
     */
    suspend fun fetchCredentials(request: AuthTokenRequest): KindlyAuthCredentials
}
