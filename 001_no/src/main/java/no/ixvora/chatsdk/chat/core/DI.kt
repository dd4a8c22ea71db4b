package no.ixvora.chatsdk.chat.core

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication

object DI {
    internal fun setup(application: Application) {
        ContextHolder.setAppContext(application)

        // koinApplication builds a separate Koin instance, not the global one, so the host app's
        // Koin stays untouched.
        val myKoinApp = koinApplication {
            androidContext(application)
            modules(
                frameworkModule,
                networkModule,
                useCaseModule,
                vmModule
            )
        }

        // getIsolatedKoin lookups depend on this call having run first.
        MyIsolatedKoinContext.setKoin(myKoinApp.koin)
    }
}
