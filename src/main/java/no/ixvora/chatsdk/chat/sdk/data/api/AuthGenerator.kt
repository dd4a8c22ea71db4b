/*
 * Keeps a chat JWT in LocalDataStore and uses it to authenticate ChatManager.
 * authenticateWithAuthToken asks getAuthToken for a token, and getAuthToken returns the stored one
 * unless a refresh is forced or it is near expiry; refreshAuthToken then fetches a new one through
 * config.authTokenCallback and saves it. The result is stored as the user auth state, and a failed
 * token is cleared so the next call refreshes. With no callback configured, no token is produced
 * and authentication is skipped.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.util.Base64
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.sdk.data.core.AuthState
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.json.JSONObject

internal class AuthGenerator(
    var chatManager: ChatManager,
    var dispatcher: CoroutineDispatcher,
    var localDataStore: LocalDataStore,
    var config: CoreSDKConfig
) : AuthGeneratorActor {

    override suspend fun authenticateWithAuthToken(forceNew: Boolean?) {
        withContext(dispatcher) {
            // A null forceNew counts as false, so a still-valid cached token is reused.
            val authToken = getAuthToken(forceNew = forceNew ?: false) ?: return@withContext

            if (authToken.isEmpty()) {
                return@withContext
            }

            val authResult = chatManager.authenticate(jwtToken = authToken)

            val state =
                if (authResult.isSuccess) AuthState.AUTHENTICATED else AuthState.AUTHENTICATION_FAILED

            storeAuthState(state)

            // Clearing leaves an empty stored token, which isAboutToExpire reports as true,
            // forcing a refresh next time.
            if (!authResult.isSuccess) {
                deleteAuthToken()
            }
        }
    }

    override fun isAboutToExpire(): Boolean? {
        val token = localDataStore.jwtToken
        return isAboutToExpire(token)
    }

    /**
     * Returns true when there is no payload part or no exp claim, and null if decoding or JSON
     * parsing throws. Otherwise it returns whether now is within 30 s of expiry. For example, exp
     * 1000 s is 1,000,000 ms, minus 30,000 gives 970,000 ms, so the result is true once the clock
     * passes that.
     */
    override fun isAboutToExpire(token: String): Boolean? {

        try {
            val parts = token.split(".")

            if (parts.size < 2) {
                return true
            }

            val jwtBodyBase64UrlEncoded = parts[1]
            val jwtBodyBase64UrlDecoded =
                Base64.decode(
                    jwtBodyBase64UrlEncoded,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
                    .decodeToString()

            val jwtBodyExp = JSONObject(jwtBodyBase64UrlDecoded)

            val expirationTimeSeconds = jwtBodyExp.optLong("exp", 0)

            if (expirationTimeSeconds == 0L) {
                return true
            }

            val expirationTimeCache = Date(expirationTimeSeconds * 1000)
            val bufferExpirationTimeSeconds = expirationTimeCache.time - 30000
            val bufferExpirationTimeDate = Date(bufferExpirationTimeSeconds)

            val isExpired = Date().after(bufferExpirationTimeDate)

            return isExpired
        } catch (ex: Exception) {
            return null
        }
    }

    override fun saveAuthToken(token: String) {
        localDataStore.jwtToken = token
    }

    override suspend fun getAuthToken(forceNew: Boolean): String? {
        if (config.authTokenCallback == null) {
            return null
        }

        if (forceNew) {
            return refreshAuthToken()
        }

        val token = localDataStore.jwtToken
        val isAboutToExpire = isAboutToExpire(token)

        // A null (unreadable) result falls through and returns the stored token unchanged.
        if (isAboutToExpire == true) {
            return refreshAuthToken()
        }

        return token
    }

    override suspend fun refreshAuthToken(): String? {
        val authTokenCallback = (config.authTokenCallback ?: return null)
        // The token is saved before it is returned, so later getAuthToken calls reuse it.
        val token = authTokenCallback(localDataStore.chatId).await()
        saveAuthToken(token)
        return token
    }

    override fun deleteAuthToken() {
        localDataStore.jwtToken = ""
    }

    fun storeAuthState(authState: AuthState) {
        // The enum's toString form is what gets persisted.
        localDataStore.userAuthState = authState.toString()
    }
}
