/*
 * Keeps the JWT cached in LocalDataStore usable and uses it to sign the chat session in.
 * authenticateWithAuthToken asks getAuthToken for a token. getAuthToken either returns the stored
 * token or calls refreshAuthToken. refreshAuthToken asks the configured provider, checks the reply
 * with isAboutToExpire and persists it. The result of chatManager.authenticate is then written as
 * userAuthState, and a rejected token is cleared. LocalDataStore is the only shared state:
 * jwtToken, chatId and userAuthState.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.util.Base64
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import no.ixvora.chatsdk.chat.AuthTokenRequest
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.core.AuthState
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

/**
 * Owns the JWT auth-token lifecycle — fetch, freshness check, cache, refresh,
 * and SDK-token exchange — by delegating to the consumer's
 * [no.ixvora.chatsdk.chat.KindlyAuthTokenProvider] supplied via
 * `CoreSDKConfig.authTokenProvider`.
 *
 * This class knows nothing about how tokens are obtained. That concern
 * belongs entirely to the consumer's provider implementation. A throw from
 * `fetchToken` (other than a timeout) propagates up through
 * [refreshAuthToken] and [getAuthToken] to the caller, who decides what to do.
 *
 * [authenticateWithAuthToken] runs its work inside `withContext(dispatcher)`.
 */
class AuthGenerator(
    var chatManager: ChatManager,
    var dispatcher: CoroutineDispatcher,
    var localDataStore: LocalDataStore,
    var config: CoreSDKConfig,
) : AuthGeneratorActor {

    /**
     * A null forceNew is read as false, so a fresh cached token is reused. A null or empty token
     * ends the call without contacting chatManager and leaves the stored auth state unchanged.
     */
    override suspend fun authenticateWithAuthToken(forceNew: Boolean?, reason: AuthTokenRequest.Reason) {
        withContext(dispatcher) {
            val authToken = getAuthToken(forceNew = forceNew ?: false, reason = reason) ?: return@withContext
            if (authToken.isEmpty()) {
                return@withContext
            }
            val result = chatManager.authenticate(authToken)
            if (result.isSuccess) {
                storeAuthState(AuthState.AUTHENTICATED)
            } else {
                storeAuthState(AuthState.AUTHENTICATION_FAILED)
                // Clearing the token means the next getAuthToken reads an empty string.
                // isAboutToExpire reports that as expired, so a new token is fetched instead of
                // the rejected one being sent again.
                deleteAuthToken()
            }
        }
    }

    override fun isAboutToExpire(): Boolean? {
        val token = localDataStore.jwtToken
        return isAboutToExpire(token)
    }

    /**
     * Decodes the payload segment without verifying the signature. It returns true when there is
     * no second segment, false when exp is missing or zero, and null when Base64 or JSON decoding
     * throws.
     */
    override fun isAboutToExpire(token: String): Boolean? {
        try {
            val parts = token.split(".")
            if (parts.size < 2) return true
            var payload = parts[1]

            val decodedBytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val decoded = String(decodedBytes, charset = kotlin.text.Charsets.UTF_8)

            val json = org.json.JSONObject(decoded)
            val exp = json.optLong("exp", 0L)
            if (exp == 0L) return false
            val expDate = Date(exp * 1000L)

            // The token counts as expiring 30 s early. For example, exp 1000 gives 1,000,000 ms,
            // so any current time after 970,000 ms yields true.
            val expiryMs = expDate.time - 30_000

            return (Date()).after(Date(expiryMs))
        } catch (e: Exception) {
            return null
        }
    }

    override fun saveAuthToken(token: String) {
        localDataStore.jwtToken = token
    }

    override suspend fun getAuthToken(forceNew: Boolean, reason: AuthTokenRequest.Reason): String? {
        // Without a provider this returns null, even when a token is cached.
        val provider = config.authTokenProvider ?: return null
        if (forceNew) return refreshAuthToken(reason)

        val token = localDataStore.jwtToken
        // A null result (unparsable token) is not true, so such a cached token is returned as is.
        // A stale token is refreshed with reason EXPIRED, whatever reason the caller passed.
        return if (isAboutToExpire(token) == true) {
            refreshAuthToken(AuthTokenRequest.Reason.EXPIRED)
        } else {
            token
        }
    }

    override suspend fun refreshAuthToken(reason: AuthTokenRequest.Reason): String? {
        val provider = config.authTokenProvider ?: return null
        val chatId = localDataStore.chatId

        val newToken: String
        try {
            // withTimeout cancels the provider call after 15,000 ms. Only that timeout is caught
            // here.
            newToken = withTimeout(FETCH_TOKEN_TIMEOUT_MS) { provider.fetchToken(AuthTokenRequest(chatId, reason)) }
        } catch (e: TimeoutCancellationException) {
            Logger.log(
                LogLevelEnum.WARNING,
                TAG,
                "auth token fetch timed out after ${FETCH_TOKEN_TIMEOUT_MS}ms (reason=$reason)",
            )
            MetricsService.sendEvent(
                eventType = MetricKeys.AUTH_EVENT,
                params = mapOf(
                    "status" to "failure",
                    "action" to "fetch_token",
                    // Distinguish a hung/slow fetch from fetchToken returning an already-expired token.
                    "error" to "timeout",
                ),
            )
            // After a timeout the stored token is left unchanged, and callers see the same null as
            // when no provider is configured.
            return null
        }

        // Guard against a token that's already expired the moment it arrives: it is discarded rather than persisted.
        if (newToken.isNotEmpty() && isAboutToExpire(newToken) == true) {
            Logger.log(
                LogLevelEnum.WARNING,
                TAG,
                "auth token fetch returned an already-expired token, discarding it (reason=$reason)",
            )
            MetricsService.sendEvent(
                eventType = MetricKeys.AUTH_EVENT,
                params = mapOf(
                    "status" to "failure",
                    "action" to "fetch_token",
                    "error" to "expired_on_arrival",
                ),
            )
            return null
        }

        // An empty reply skips the expiry check and is stored and returned. A reply whose payload
        // cannot be parsed is stored too, because its check gives null rather than true.
        saveAuthToken(newToken)
        return newToken
    }


    override fun deleteAuthToken() {
        // An empty string, not null, marks "no token", and isAboutToExpire reports it as expired.
        localDataStore.jwtToken = ""
    }

    fun storeAuthState(state: AuthState) {
        // The state is persisted as the enum's toString text, so readers must compare against that
        // text.
        localDataStore.userAuthState = state.toString()
    }

    companion object {
        private const val TAG = "AuthGenerator"

        // Upper bound on the consumer's `fetchToken` call.
        private const val FETCH_TOKEN_TIMEOUT_MS = 15_000L
    }
}
