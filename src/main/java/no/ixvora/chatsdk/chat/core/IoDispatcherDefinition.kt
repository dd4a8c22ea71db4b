/*
 * Exposes Dispatchers.IO as the injectable CoroutineDispatcher, so changing this one binding
 * changes the dispatcher that every injected consumer uses.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object IoDispatcherDefinition : Function2<Scope, ParametersHolder, CoroutineDispatcher> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): CoroutineDispatcher {
        return Dispatchers.IO
    }

}
