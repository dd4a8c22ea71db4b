package no.ixvora.chatsdk.chat.presentation.imagedetails

import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

/**
 * Adds the token header only when the host is the bot host or one of its subdomains and the token
 * is non-empty. Every other request passes through unchanged.
 */
class ImageDetailsAuthInterceptor(private val authToken: String) : okhttp3.Interceptor {
    override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
        val originalRequest = chain.request()
        val originalUrl = originalRequest.url.toString()
        val host = originalRequest.url.host
        
        // Add authentication header for images from the bot host
        return if (isBotHost(host) && authToken.isNotEmpty()) {
            Logger.log(LogLevelEnum.VERBOSE, "ImageDetailsScreen", "imageDetailsScreen: Adding auth header for URL: $originalUrl")
            val authenticatedRequest = originalRequest.newBuilder()
                .addHeader("kindly-chatbubble-token", authToken)
                .build()
            chain.proceed(authenticatedRequest)
        } else {
            Logger.log(LogLevelEnum.VERBOSE, "ImageDetailsScreen", "imageDetailsScreen: No auth header for URL: $originalUrl")
            chain.proceed(originalRequest)
        }
    }

    private fun isBotHost(host: String): Boolean {
        // The bot host is the service's host, or the custom override's. A subdomain match needs
        // the leading dot, so "cdn.<bot host>" matches and "x<bot host>" does not.
        val botHost = java.net.URI(Config.address("https://bot.chat-service.example/")).host
        return host.equals(botHost, ignoreCase = true) ||
            host.endsWith(".$botHost", ignoreCase = true)
    }
}
