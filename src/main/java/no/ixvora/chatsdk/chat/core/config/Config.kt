package no.ixvora.chatsdk.chat.core.config

import java.net.URI
import no.ixvora.chatsdk.chat.BuildConfig

/**
 * The server addresses the SDK talks to. Each address the code writes keeps its own default; with a
 * custom override, the scheme, host and port of every address are those of the override's server.
 */
object Config {
    enum class Environment { DEV, STAGING, PROD, CUSTOM }

    /**
     * A server of the host's own (a test server on this machine, say): its HTTP root, and the
     * port and app key of its Pusher-protocol websocket, on the same host.
     */
    data class CustomOverride(
        val serverUrl: String,
        val pusherPort: Int,
        val pusherKey: String = "PUSHER_KEY_PLACEHOLDER",
    )

    fun baseUrl(environment: Environment, override: CustomOverride?): String =
        address("https://bot.chatservice.example/chatbubble/v2/", override)

    fun settingsUrl(environment: Environment, override: CustomOverride?): String =
        address("https://chat.cdn.example/settings/", override)

    fun pusherKey(environment: Environment, override: CustomOverride?): String =
        override?.pusherKey ?: "PUSHER_KEY_PLACEHOLDER"

    fun otlpUrl(environment: Environment, override: CustomOverride?): String =
        address("https://otlp.chatservice.example/v1/metrics", override)

    fun otlpBearerToken(environment: Environment, isCustom: Boolean): String = when {
        isCustom || environment == Environment.CUSTOM -> BuildConfig.OTLP_BEARER_TOKEN_CUSTOM
        environment == Environment.PROD -> BuildConfig.OTLP_BEARER_TOKEN_PRODUCTION
        else -> BuildConfig.OTLP_BEARER_TOKEN_DEVELOPMENT
    }

    /** [url] as written in the code, or on the override's server when there is one. */
    fun address(url: String, override: CustomOverride? = RuntimeEnvironment.customOverride()): String {
        override ?: return url
        val given = URI(url)
        val server = URI(override.serverUrl)
        return URI(server.scheme, null, server.host, server.port, given.rawPath, given.rawQuery, null).toString()
    }
}
