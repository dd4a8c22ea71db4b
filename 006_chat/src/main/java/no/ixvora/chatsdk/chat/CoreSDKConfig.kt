/*
 * Holds the SDK's runtime settings. The bot key, server environment, auth providers, language and
 * market are filled in by setup, while the Pusher key and cluster are fixed when the object is
 * constructed. The derived flags read these fields, so they reflect the values from the latest
 * setup call.
 */
package no.ixvora.chatsdk.chat

import android.content.Context
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment

class CoreSDKConfig() {
    /**
     * This is lateinit, as is market, so reading either one before setup has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var botKey: String
    internal var environment: ServerEnvironment = ServerEnvironment.PROD
    internal var authTokenProvider: KindlyAuthTokenProvider? = null
    internal var authCredentialsProvider: KindlyAuthCredentialsProvider? = null
    internal var versionName: String = "0.0.0"
    /**
     * Evaluated once at construction from the current runtime environment and any custom override,
     * so changing environment through setup later does not change this key.
     */
    internal val pusherKey: String = Config.pusherKey(
        RuntimeEnvironment.current(),
        RuntimeEnvironment.customOverride()
    )
    internal val cluster: String = "eu"
    internal var languageCode: String = "en"
    internal lateinit var market: String
    var allowCameraAccess: Boolean = true
    var allowPhotoLibraryAccess: Boolean = true

    internal val hasAuthProvider: Boolean
        get() {
            // True when either provider is present; both may be set at the same time.
            return authCredentialsProvider != null || authTokenProvider != null
        }

    internal val isProduction: Boolean get() {
        return environment == ServerEnvironment.PROD
    }

    internal val isDevelopment: Boolean get() {
        return environment == ServerEnvironment.DEV
    }

    internal val isDebug: Boolean
        get() = false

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
        // A null language code keeps the current value, which starts as "en", so a later setup
        // call with null keeps the language chosen earlier.
        if (languageCode != null) { this.languageCode = languageCode }
        this.environment = environment
        this.authTokenProvider = authTokenProvider
        this.authCredentialsProvider = authCredentialsProvider
        this.versionName = "2.0.16"
        this.market = market
    }
}
