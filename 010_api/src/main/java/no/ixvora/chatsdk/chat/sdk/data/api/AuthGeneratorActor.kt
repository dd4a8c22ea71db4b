/*
 * Declares the auth-token operations: freshness checks, persistence, fetch or refresh, and
 * authenticating the chat with the result.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.AuthTokenRequest

interface AuthGeneratorActor {
    // ---------- Freshness ----------
    fun isAboutToExpire(token: String): Boolean?
    fun isAboutToExpire(): Boolean?

    // ---------- Persistence ----------
    fun saveAuthToken(token: String)

    // ---------- Read / refresh ----------
    suspend fun getAuthToken(
        forceNew: Boolean = true,
        reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT,
    ): String?

    suspend fun refreshAuthToken(
        reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT,
    ): String?

    fun deleteAuthToken()

    /**
     * forceNew defaults to null here, while getAuthToken defaults to true. The implementation
     * reads null as false, so a default call reuses a fresh cached token.
     */
    suspend fun authenticateWithAuthToken(
        forceNew: Boolean? = null,
        reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT,
    )
}
