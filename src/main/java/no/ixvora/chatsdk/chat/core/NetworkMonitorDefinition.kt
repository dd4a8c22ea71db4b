/*
 * Builds a NetworkMonitor on the Android Context resolved from MyIsolatedKoinContext; it does not
 * use the Scope and ParametersHolder arguments that Koin passes in.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context
import no.ixvora.chatsdk.chat.KoinServiceLocator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NetworkMonitorDefinition : Function2<Scope, ParametersHolder, NetworkMonitor> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): NetworkMonitor {
        val context = KoinServiceLocator.from(MyIsolatedKoinContext).get<Context>()
        return NetworkMonitor(context)
    }

}
