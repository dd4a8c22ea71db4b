/*
 * Holds the SDK's runtime settings: bot key, server environment, optional auth providers,
 * language, market and media-access flags. `setup` assigns them in one call and must run before
 * `botKey` or `market` are read, because both are lateinit and throw until assigned.
 * `hasAuthProvider`, `isProduction` and `isDevelopment` are recomputed on each read, so they
 * follow later field changes.
 */
package no.ixvora.chatsdk.chat

import android.content.Context

import kotlinx.coroutines.Deferred

import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment

class CoreSDKConfig {

    internal lateinit var botKey: String

    internal var environment: ServerEnvironment = ServerEnvironment.PROD

    internal var authTokenProvider: KindlyAuthTokenProvider? = null

    internal var authCredentialsProvider: KindlyAuthCredentialsProvider? = null

    /** The version of the SDK, set in [setup]. */
    internal var versionName: String = "0.0.0"

    /**
     * Evaluated once when the object is constructed, from RuntimeEnvironment rather than from
     * `environment`, so a later `setup` with another environment does not change it.
     */
    internal val pusherKey: String =
        Config.pusherKey(
            RuntimeEnvironment.current(),
            RuntimeEnvironment.customOverride(),
        )
    internal val cluster: String = "eu"
    internal var languageCode: String = "en"

    internal lateinit var market: String

    /**
     * True when either provider is set; both may be set at once.
     */
    internal val hasAuthProvider: Boolean
        get() = authCredentialsProvider != null || authTokenProvider != null

    internal val isDebug: Boolean
        get() = false

    internal val isProduction: Boolean
        get() = environment == ServerEnvironment.PROD

    internal val isDevelopment: Boolean
        get() = environment == ServerEnvironment.DEV

    var allowCameraAccess: Boolean = true
    var allowPhotoLibraryAccess: Boolean = true

    internal fun setup(
        context: Context,
        botKey: String,
        languageCode: String? = null,
        environment: ServerEnvironment,
        authTokenProvider: KindlyAuthTokenProvider? = null,
        authCredentialsProvider: KindlyAuthCredentialsProvider? = null,
        market: String,
    ) {
        this.botKey = botKey

        // A null argument keeps the current value, so a first call without a language leaves "en".
        languageCode?.let { this.languageCode = it }

        this.environment = environment
        // Both providers are stored as given, nulls included, so each `setup` replaces any
        // provider from an earlier call.
        this.authTokenProvider = authTokenProvider
        this.authCredentialsProvider = authCredentialsProvider
        this.versionName = "2.0.13"
        this.market = market
    }
}

/**
 * Legacy callback-style auth token provider, replaced by the structured
 * [KindlyAuthTokenProvider] interface.
 */
@Deprecated(
    message = "Use KindlyAuthTokenProvider with KindlySDK.start(authTokenProvider = ...) " +
        "instead. The provider is a suspend function, so no CoroutineScope or Deferred " +
        "management is needed.",
)
typealias AuthTokenCallback = (chatId: String) -> Deferred<String?>
