/*
 * Creates a KindlySDKConfig with its default constructor; unlike CoreSDKConfig, it takes no Koin
 * instance or other dependency.
 */
package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.KindlySDKConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object KindlySDKConfigDefinition : Function2<Scope, ParametersHolder, KindlySDKConfig> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): KindlySDKConfig {
        return KindlySDKConfig()
    }

}
