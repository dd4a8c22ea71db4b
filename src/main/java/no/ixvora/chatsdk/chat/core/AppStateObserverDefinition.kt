/*
 * Koin definition that builds an AppStateObserver with no dependencies and ignores the scope and
 * parameters it receives.
 */
package no.ixvora.chatsdk.chat.core

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppStateObserverDefinition : Function2<Scope, ParametersHolder, AppStateObserver> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): AppStateObserver {
        return AppStateObserver()
    }

}
