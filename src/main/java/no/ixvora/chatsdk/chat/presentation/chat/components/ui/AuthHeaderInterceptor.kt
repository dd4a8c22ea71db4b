/*
 * OkHttp interceptor that adds the stored token as a "kindly-chatbubble-token" header, but only on
 * requests to the host checked below. Every other request is passed on unchanged. Both branches
 * log the full URL at verbose level before calling chain.proceed.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import okhttp3.Interceptor
import okhttp3.Response

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

internal class AuthHeaderInterceptor(private val authToken: String?) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val url = request.url.toString()
    val host = request.url.host

    // Add the chat bubble token header if a token is provided and the URL
    // host is bot.kindly.ai or one of its subdomains
    val isKindlyHost = host == "bot.kindly.ai" || host.endsWith(".bot.kindly.ai")
    // A matching host with a null or empty token takes the else branch, so the header is never
    // sent with an empty value.
    return if (isKindlyHost && authToken != null && authToken.isNotEmpty()) {
      Logger.log(
        LogLevelEnum.VERBOSE,
        "UIHorizontalList",
        "image interceptor: Adding auth header for URL: $url"
      )
      // newBuilder makes a copy, so the request from the chain is left as it was. addHeader
      // appends and does not replace any header that already has this name.
      val newRequest =
        request
          .newBuilder()
          .addHeader("kindly-chatbubble-token", authToken)
          .build()
      chain.proceed(newRequest)
    } else {
      Logger.log(
        LogLevelEnum.VERBOSE,
        "UIHorizontalList",
        "image interceptor: No auth header for URL: $url"
      )
      chain.proceed(request)
    }
  }
}
