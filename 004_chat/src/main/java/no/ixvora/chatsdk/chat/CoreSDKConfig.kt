/*
 * Holds the SDK's configuration: defaults are set at construction, and setup fills in the caller's
 * bot key, market, environment, token callback and optional language. The lateinit botKey and
 * market throw if read before setup has run, so setup must come first. The environment flags
 * compare the current environment on each read rather than storing a result.
 */
package no.ixvora.chatsdk.chat

import android.content.Context

import kotlinx.coroutines.Deferred

import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment

class CoreSDKConfig {

    internal lateinit var botKey: String
    internal var environment = ServerEnvironment.PROD
    internal var authTokenCallback: ((String) -> Deferred<String>)? = null
    internal var versionName = "0.0.0"
    /**
     * Computed once, when the object is constructed, from the runtime environment and its custom
     * override, so a later setup call does not change it.
     */
    internal val pusherKey = Config.pusherKey(
        RuntimeEnvironment.current(),
        RuntimeEnvironment.customOverride(),
    )
    internal val cluster = "eu"
    internal var languageCode = "en"
    internal lateinit var market: String
    var allowCameraAccess = true
    var allowPhotoLibraryAccess = true

    internal val isProduction: Boolean
        get() =
            environment == ServerEnvironment.PROD

    internal val isDevelopment: Boolean
        get() =
            environment == ServerEnvironment.DEV

    internal val isDebug: Boolean
        get() = false

    internal fun setup(
        context: Context,
        botKey: String,
        languageCode: String? = null,
        environment: ServerEnvironment,
        authTokenCallback: ((String) -> Deferred<String>)? = null,
        market: String,
    ) {
        this.botKey = botKey
        // A null languageCode keeps the current value, which is "en" unless it was changed
        // earlier.
        languageCode?.let {
            this.languageCode = it
        }
        this.environment = environment
        this.authTokenCallback = authTokenCallback
        versionName = "2.0.0"
        this.market = market
    }
}
