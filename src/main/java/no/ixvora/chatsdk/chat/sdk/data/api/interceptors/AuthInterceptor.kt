package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.data.core.AuthState
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor for authentication-related operations
 * Adds JSON headers and triggers a JWT token refresh
 * when the token is about to expire
 */
internal class AuthInterceptor(
    val localDataStore: LocalDataStore,
    val authGenerator: AuthGenerator
) : Interceptor {

    /**
     * Token refreshes run in this scope, detached from the request chain.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Default)
    
    override fun intercept(chain: Interceptor.Chain): Response {
        // Build headers for the request
        val requestBuilder = chain.request().newBuilder()
            .apply {
                // addHeader appends, so a request that already sets these headers carries two
                // values.
                addHeader("Accept", "application/json")
                addHeader("Content-Type", "application/json")
            }
        
        // Get session, local data store and JWT token
        val session: Session = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()

        val dataStore: LocalDataStore = localDataStore
        val jwtToken = dataStore.jwtToken

        // A refresh needs all four: a non-blank token, a connected session, a token near expiry,
        // and an authenticated user.
        if (jwtToken.isNotBlank() &&
            session.connectionState.value == KindlyConnectionState.CONNECTED &&
            authGenerator.isAboutToExpire(jwtToken) == true &&
            dataStore.userAuthState == AuthState.AUTHENTICATED.toString()) {
            // Fire and forget: the current request proceeds at once, and only later calls benefit
            // from the refreshed token.
            coroutineScope.launch {
                authGenerator.authenticateWithAuthToken(forceNew = true)
            }
        }

        // Build and proceed with the final request
        return chain.proceed(requestBuilder.build())
    }
}
