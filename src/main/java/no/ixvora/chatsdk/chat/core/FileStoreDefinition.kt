/*
 * Builds a FileStore on the Android Context taken from MyIsolatedKoinContext rather than from the
 * scope argument, so that Context must already be registered there.
 */
package no.ixvora.chatsdk.chat.core

import android.content.Context
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.data.FileStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FileStoreDefinition : Function2<Scope, ParametersHolder, FileStore> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): FileStore {
        return FileStore(KoinServiceLocator.from(MyIsolatedKoinContext).get<Context>())
    }

}
