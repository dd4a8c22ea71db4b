/*
 * Declares the contract for saving, fetching, refreshing, deleting and authenticating with an auth
 * token string, and for checking its expiry; fetching, refreshing and authenticating suspend.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.AuthTokenRequest

interface AuthGeneratorActor {
    fun saveAuthToken(token: String)
    suspend fun getAuthToken(
        forceNew: Boolean = true,
        reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT,
    ): String?
    suspend fun refreshAuthToken(reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT): String?
    fun deleteAuthToken()
    suspend fun authenticateWithAuthToken(
        forceNew: Boolean? = null,
        reason: AuthTokenRequest.Reason = AuthTokenRequest.Reason.INITIAL_CONNECT,
    )
    /**
     * There are two overloads, one for a given token and one without; both return a nullable
     * Boolean, so callers must handle null.
     */
    fun isAboutToExpire(token: String): Boolean?
    fun isAboutToExpire(): Boolean?
}
