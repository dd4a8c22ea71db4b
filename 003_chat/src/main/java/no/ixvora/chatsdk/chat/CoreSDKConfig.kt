/*
 * Holds the chat SDK's settings: a Pusher key and cluster fixed when the object is built, and the
 * bot key, language, server environment, token callback and market that setup fills in. The
 * environment flags are recomputed from environment on every read, so they follow later changes to
 * it.
 */
package no.ixvora.chatsdk.chat

import android.content.Context
import kotlinx.coroutines.Deferred
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment

class CoreSDKConfig {

    /**
     * Resolved once, at construction, from the current runtime environment and its custom
     * override, so later changes to environment do not change it.
     */
    private val pusherKey: String = Config.pusherKey(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride())
    private val cluster: String = "eu"

    internal var environment: ServerEnvironment = ServerEnvironment.PROD
    internal val isProduction: Boolean
        get() = environment == ServerEnvironment.PROD
    internal val isDevelopment: Boolean
        get() = environment == ServerEnvironment.DEV
    internal val isDebug: Boolean
        get() = false

    /**
     * lateinit, so reading it before setup has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var botKey: String
    internal var authTokenCallback: ((String) -> Deferred<String>)? = null
    internal var languageCode: String = "en"
    internal var versionName: String = "0.0.0"
    internal var market: String? = null

    var allowCameraAccess: Boolean = true

    var allowPhotoLibraryAccess: Boolean = true

    internal fun getPusherKey(): String = pusherKey

    internal fun getCluster(): String = cluster

    internal fun setup(
        context: Context,
        botKey: String,
        languageCode: String? = null,
        environment: ServerEnvironment,
        authTokenCallback: ((String) -> Deferred<String>)? = null,
        market: String? = null
    ) {
        this.botKey = botKey
        // A null languageCode keeps the current value, which starts as "en".
        if (languageCode != null) {
            this.languageCode = languageCode
        }
        this.environment = environment
        this.authTokenCallback = authTokenCallback
        this.versionName = "1.0.130-beta"
        this.market = market
    }

}
