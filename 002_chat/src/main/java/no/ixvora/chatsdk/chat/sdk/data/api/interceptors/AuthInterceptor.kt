/*
 * Adds JSON Accept and Content-Type headers to every request and, for a user whose stored auth
 * state reads as authenticated, attaches the stored credential headers on paths that
 * AuthCredentialRoutes accepts. Each call reads the auth state from localDataStore and the
 * credentials from a freshly obtained AuthGenerator, so the interceptor keeps no auth data of its
 * own. When the credentials are about to expire on a connected session, a refresh is launched in
 * coroutineScope, and the request does not wait for it.
 */
package no.ixvora.chatsdk.chat.sdk.data.api.interceptors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.AuthTokenRequest
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.sdk.data.api.AuthCredentialRoutes
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.data.api.httpHeaders
import no.ixvora.chatsdk.chat.sdk.data.core.AuthState
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import no.ixvora.chatsdk.obfuscated.ExceptionLogHelper

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(
    val localDataStore: LocalDataStore,
    val authGeneratorProvider: () -> AuthGenerator,
) :
    Interceptor {
    /**
     * Scope for the background refresh. Dispatchers.Default runs the refresh off the OkHttp
     * calling thread, and the launched job is not tied to any request.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Default)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        requestBuilder.addHeader("Accept", "application/json")
        requestBuilder.addHeader("Content-Type", "application/json")

        val session = SDKDependencies.session
        // The provider is invoked on every request, so each request uses whatever generator the
        // provider returns at that moment.
        val authGenerator = authGeneratorProvider()

        // Re-read auth state from DataStore each request — never stale
        val userAuthStateStr = localDataStore.userAuthState
        // Compares against the enum's toString(), so a null or any other stored string counts as
        // not authenticated.
        val isUserAuthenticated =
            userAuthStateStr == AuthState.AUTHENTICATED.toString()

        val storedCredentials = authGenerator.readStoredCredentials()

        // Proactive refresh: if the stored credentials are about to expire,
        // kick off a fire-and-forget refresh so this request still goes out
        // with the current credentials without waiting. Only done for an
        // authenticated user with a connected session.
        if (storedCredentials != null &&
            session.connectionState.value == KindlyConnectionState.CONNECTED &&
            authGenerator.isAboutToExpire() == true && isUserAuthenticated
        ) {
            coroutineScope.launch {
                try {
                    authGenerator.authenticateWithAuthToken(
                        forceRefresh = true,
                        reason = AuthTokenRequest.Reason.EXPIRED,
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine ends as cancelled rather than
                    // being logged as a refresh failure.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is only logged at WARNING level. The intercepted request
                    // does not depend on the refresh result.
                    ExceptionLogHelper.logException(
                        e, StringBuilder("background token refresh failed: "), Logger,
                        LogLevelEnum.WARNING, "AuthInterceptor",
                    )
                }
            }
        }

        // Both conditions must hold. For example, an authenticated user calling a path that
        // AuthCredentialRoutes rejects gets only the two JSON headers.
        if (isUserAuthenticated &&
            AuthCredentialRoutes.accepts(originalRequest.url.encodedPath)
        ) {
            // Credentials are read again here instead of reusing storedCredentials. A null
            // credential or null header list leaves the request without auth headers.
            val headers = authGenerator.readStoredCredentials()?.httpHeaders()
            if (headers != null) {
                requestBuilder.apply {
                    headers.forEach {
                        // header() replaces any existing value with the same name, unlike the
                        // addHeader calls above, which append.
                        header(it.field, it.value)
                    }
                }
            }
        }

        return chain.proceed(requestBuilder.build())
    }
}
