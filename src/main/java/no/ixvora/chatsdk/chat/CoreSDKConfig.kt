/*
 * Holds the chat SDK's core settings: bot key, server environment, token callback, version and
 * language, plus a pusherKey and cluster fixed when the object is built. setup fills the mutable
 * settings, and botKey must be set by it before anything reads it. isProduction and isDevelopment
 * derive from environment.
 */
package no.ixvora.chatsdk.chat

import android.content.Context
import kotlinx.coroutines.Deferred
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class CoreSDKConfig(private val koin: Koin) : KoinComponent {

    /**
     * Returns the constructor's Koin so this component's lookups use that container.
     */
    override fun getKoin() = koin

    /**
     * Reading this before setup runs throws UninitializedPropertyAccessException.
     */
    internal lateinit var botKey: String
    internal var environment: ServerEnvironment = ServerEnvironment.PROD
    internal var authTokenCallback: ((String) -> Deferred<String>)? = null
    internal var versionName = "0.0.0"

    @Suppress("ConstPropertyName")
    internal val pusherKey: String = Config.pusherKey(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride())
    internal val cluster: String = "eu"
    internal var languageCode = "en"

    var allowCameraAccess = true

    var allowPhotoLibraryAccess = true

    /**
     * STAGING counts as neither production nor development.
     */
    internal val isProduction: Boolean
        get() {
            return when (environment) {
                ServerEnvironment.PROD -> true
                else -> false
            }
        }
    /**
     * CUSTOM, like STAGING, gives false here and in isProduction.
     */
    internal val isDevelopment: Boolean
        get() {
            return when (environment) {
                ServerEnvironment.DEV -> true
                else -> false
            }
        }
    /**
     * Always false, whatever the environment.
     */
    internal val isDebug: Boolean
        get() {
            return false
        }

    /**
     * environment has no default, so the PROD initial value only holds before setup runs.
     */
    internal fun setup(context: Context, botKey: String, languageCode: String? = null, environment: ServerEnvironment, authTokenCallback: ((String) -> Deferred<String>)? = null) {
        this.botKey = botKey
        // A null languageCode keeps the current value, which starts as "en".
        languageCode?.let{
            this.languageCode = it
        }
        this.environment = environment
        this.authTokenCallback = authTokenCallback

        // Stays "0.0.0" until setup runs.
        versionName = "1.0.86"
    }
}
