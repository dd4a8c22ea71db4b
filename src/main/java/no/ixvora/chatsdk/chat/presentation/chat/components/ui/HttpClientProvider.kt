/*
 * Builds a new OkHttpClient on each call that follows redirects and sends network requests through
 * AuthHeaderInterceptor.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import okhttp3.OkHttpClient

internal class HttpClientProvider(private val authToken: String?) : () -> OkHttpClient {

    /**
     * As a network interceptor, it sees each redirect hop, so the header depends on that hop's
     * host.
     */
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .addNetworkInterceptor(AuthHeaderInterceptor(authToken))
        .build()

}
