/*
 * Declares two Koin modules for the SDK. frameworkModule registers app-wide singletons built from
 * the Android context plus existing config instances. networkModule chains the HTTP stack:
 * interceptors feed the OkHttpClient, the client feeds Retrofit, and Retrofit feeds the API
 * interfaces that NetworkCalls uses. Koin creates a single on its first lookup, so each dependency
 * fetched from the isolated context must be registered there before that network singleton is
 * first requested.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.Dispatchers
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KindlySDKConfig
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.AuthInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.CommonHeadersInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.LoggingInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.provideApi
import no.ixvora.chatsdk.chat.sdk.data.api.provideOkHttpClient
import no.ixvora.chatsdk.chat.sdk.data.api.provideRetrofit
import no.ixvora.chatsdk.chat.sdk.data.api.provideSettingsApi
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

internal val frameworkModule: Module = module {
    single { LocalDataStore(androidContext()) }
    // Registered under its declared type CoroutineDispatcher, so a lookup for that type returns
    // IO, as with NetworkCalls' dispatcherIO below.
    single { Dispatchers.IO }
    single { SettingsEventsFlow() }
    single { CacheSettings(androidContext()) }
    single { FileStore(androidContext()) }
    // The Koin single holds the existing static instance, so injected and static access share one
    // config object.
    single { CoreSDKConfig.instance }
    single { KindlySDKConfig.instance }
    single { Session() }
    single { androidApplication() }
    single { AppStateObserver() }
    // These get() calls resolve by constructor parameter type from the scope this module is loaded
    // into, not through KoinServiceLocator.
    single { NetworkMonitor(androidContext(), get(), get()) }
}

// Dependencies here are resolved from the isolated Koin context, not from the current scope.
internal val networkModule: Module = module {
    single {
        AuthInterceptor(
            dataStore = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            authGenerator = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    single {
        CommonHeadersInterceptor(
            sessionManager = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            context = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
        )
    }
    single {
        LoggingInterceptor()
    }
    single {
        // Creating the client also creates both interceptors on first use, since each is resolved
        // here.
        provideOkHttpClient(
            authInterceptor = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            commonHeadersInterceptor = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            localDataStore = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            loggingInterceptor = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    single {
        provideRetrofit(
            client = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    single {
        provideApi(
            retrofit = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    single {
        provideSettingsApi(
            retrofit = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    // config resolves by its declared parameter type, which picks CoreSDKConfig or
    // KindlySDKConfig, both registered in frameworkModule.
    single {
        NetworkCalls(
            dispatcherIO = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            session = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            config = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
}
