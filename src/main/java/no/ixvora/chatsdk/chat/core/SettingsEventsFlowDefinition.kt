/*
 * Creates a SettingsEventsFlow with no dependencies; frameworkModule registers it as a single, so
 * every consumer in one Koin container receives the same instance.
 */
package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsEventsFlowDefinition : Function2<Scope, ParametersHolder, SettingsEventsFlow> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): SettingsEventsFlow {
        return SettingsEventsFlow()
    }

}
