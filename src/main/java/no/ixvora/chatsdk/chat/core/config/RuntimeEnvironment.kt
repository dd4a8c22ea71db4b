package no.ixvora.chatsdk.chat.core.config

import android.content.Context
import no.ixvora.chatsdk.chat.BuildConfig

/**
 * The environment the SDK runs against: the build's, or CUSTOM once a host sets a custom override.
 */
object RuntimeEnvironment {
    private var environment: Config.Environment = Config.Environment.PROD
    private var override: Config.CustomOverride? = null

    fun initialize(context: Context) {
        environment = when (BuildConfig.ENVIRONMENT) {
            "dev" -> Config.Environment.DEV
            "staging" -> Config.Environment.STAGING
            else -> Config.Environment.PROD
        }
    }

    /** Points the SDK at the host's own server; null goes back to the build's environment. */
    fun setCustomOverride(customOverride: Config.CustomOverride?) {
        override = customOverride
    }

    fun current(): Config.Environment = if (override != null) Config.Environment.CUSTOM else environment

    fun customOverride(): Config.CustomOverride? = override
}
