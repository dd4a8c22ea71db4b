/*
 * Builds the LocalDataStore from the Android Context.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LocalDataStoreDefinition : Function2<Scope, ParametersHolder, LocalDataStore> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): LocalDataStore {
        // The Context comes from MyIsolatedKoinContext, not the scope argument; SessionDefinition
        // resolves LocalDataStore from the same place, so both share one store while it is bound
        // as a single.
        val context = KoinServiceLocator.from(MyIsolatedKoinContext).get<Context>()
        return LocalDataStore(context)
    }

}
