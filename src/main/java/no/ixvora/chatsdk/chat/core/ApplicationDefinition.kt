/*
 * Supplies the Application by casting the Android context registered with Koin; a context that is
 * not an Application fails with a ClassCastException.
 */
package no.ixvora.chatsdk.chat.core

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ApplicationDefinition : Function2<Scope, ParametersHolder, Application> {

    override fun invoke(Scope: Scope, ParamHolder: ParametersHolder): Application {
        return Scope.androidContext() as Application
    }

}
