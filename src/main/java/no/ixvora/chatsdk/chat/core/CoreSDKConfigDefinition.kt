/*
 * Creates CoreSDKConfig around the Koin instance of MyIsolatedKoinContext and ignores the scope
 * and parameters passed in.
 */
package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.CoreSDKConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CoreSDKConfigDefinition : Function2<Scope, ParametersHolder, CoreSDKConfig> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): CoreSDKConfig {
        return CoreSDKConfig(MyIsolatedKoinContext.koin)
    }

}
