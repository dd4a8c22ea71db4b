/*
 * Builds a Session from the Android Context and the LocalDataStore.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SessionDefinition : Function2<Scope, ParametersHolder, Session> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): Session {
        // Both come from MyIsolatedKoinContext, so LocalDataStoreDefinition must be registered
        // there before a Session is first requested, or resolution fails.
        return Session(
            KoinServiceLocator.from(MyIsolatedKoinContext).get<Context>(),
            KoinServiceLocator.from(MyIsolatedKoinContext).get<LocalDataStore>()
        )
    }

}
