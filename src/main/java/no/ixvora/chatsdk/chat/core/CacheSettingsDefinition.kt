/*
 * Builds CacheSettings from the bot key and language code held by CoreSDKConfig.
 */
package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CacheSettingsDefinition : Function2<Scope, ParametersHolder, CacheSettings> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): CacheSettings {
        // Both values come from MyIsolatedKoinContext rather than the passed scope, and they are
        // read only once, when this definition runs.
        val botKey = KoinServiceLocator.from(MyIsolatedKoinContext).get<CoreSDKConfig>().botKey
        val languageCode = KoinServiceLocator.from(MyIsolatedKoinContext).get<CoreSDKConfig>().languageCode
        return CacheSettings(botKey, languageCode)
    }

}
