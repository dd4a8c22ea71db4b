/*
 * Builds the SDK's own Koin container, kept apart from any container the host app uses, and
 * publishes it through MyIsolatedKoinContext. setup closes the earlier container, builds a new one
 * from four modules and only then assigns it. Definitions in networkModule and vmModule fetch
 * their dependencies through MyIsolatedKoinContext rather than the scope Koin hands them, so they
 * resolve only after that assignment. single entries keep one instance for the container's life,
 * factory entries build a new one per request, and a repeated setup discards them all.
 */
package no.ixvora.chatsdk.chat.core

import android.app.Application
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.downloadpreview.DownloadPreviewViewModel
import no.ixvora.chatsdk.chat.presentation.downloadscreen.DownloadConversationViewModel
import no.ixvora.chatsdk.chat.presentation.language.LanguageViewModel
import no.ixvora.chatsdk.chat.presentation.mainscreen.MainScreenViewModel
import no.ixvora.chatsdk.chat.presentation.settings.SettingViewModel
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.AuthInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.CommonHeadersInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.LoggingInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.provideApi
import no.ixvora.chatsdk.chat.sdk.data.api.provideOkHttpClient
import no.ixvora.chatsdk.chat.sdk.data.api.provideRetrofit
import no.ixvora.chatsdk.chat.sdk.data.api.provideSettingsApi
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module

object DI {
    /**
     * Can be called more than once; each call replaces the whole container, so objects obtained
     * earlier belong to a closed container and are no longer what lookups return.
     */
    internal fun setup(application: Application) {
        ContextHolder.appContext = application
        // The modules are shared objects that keep their singletons until their Koin is closed, so
        // the previous context (if any) is closed for this one to build its own.
        runCatching { MyIsolatedKoinContext.koin.close() }

        val myKoinApp = koinApplication {
            androidContext(application)
            modules(
                frameworkModule,
                networkModule,
                useCaseModule,
                vmModule
            )
        }

        // Assigned only after the container is fully built, so lookups through
        // MyIsolatedKoinContext.koin never see a half-configured one.
        MyIsolatedKoinContext.koin = myKoinApp.koin
    }
}

/**
 * Every entry is a single, so each resolution within one container returns the same instance,
 * including the AppStateObserver.
 */
val frameworkModule = module{
    single(definition = LocalDataStoreDefinition)
    single(definition = IoDispatcherDefinition)
    single(definition = SettingsEventsFlowDefinition)
    single(definition = CacheSettingsDefinition)
    single(definition = FileStoreDefinition)
    single(definition = CoreSDKConfigDefinition)
    single(definition = KindlySDKConfigDefinition)
    single(definition = SessionDefinition)
    single(definition = ApplicationDefinition)
    single(definition = AppStateObserverDefinition)
    single(definition = NetworkMonitorDefinition)
}

// Dependencies here are resolved from the isolated Koin context, not from the current scope.
internal val networkModule: Module = module {
    single {
        AuthInterceptor(
            localDataStore = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            authGenerator = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    single {
        CommonHeadersInterceptor(
            session = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            context = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
        )
    }
    single {
        LoggingInterceptor()
    }
    // The client is built from the three interceptors above plus LocalDataStore; Retrofit is built
    // on it, and provideApi and provideSettingsApi share that one Retrofit, so all their calls
    // pass through the same interceptors.
    single {
        provideOkHttpClient(
            authInterceptor = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            commonHeadersInterceptor = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            localDataStore = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            loggingInterceptor = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
    single {
        provideRetrofit(
            okHttpClient = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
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
    // Each get() infers its type from the NetworkCalls constructor parameter it fills.
    single {
        NetworkCalls(
            dispatcher = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            session = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get(),
            config = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get()
        )
    }
}

// Dependencies are resolved from the SDK's isolated Koin context, not the host app's.
val vmModule = module {
    single(definition = StatusBarViewModelDefinition)
    // A single, so every screen that asks gets the same ChatViewModel, and its state lasts until
    // the container is closed.
    single {
        ChatViewModel(
            MyIsolatedKoinContext.koin.get<ChatManager>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>(),
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<LocalDataStore>(),
            MyIsolatedKoinContext.koin.get<NetworkCalls>()
        )
    }
    // A factory, so each request builds a new view model, while DownloadPreviewViewModel below is
    // shared as a single although both take the same use case.
    factory {
        DownloadConversationViewModel(
            MyIsolatedKoinContext.koin.get<GetDownloadLinkLogsUseCase>()
        )
    }
    single {
        DownloadPreviewViewModel(
            MyIsolatedKoinContext.koin.get<GetDownloadLinkLogsUseCase>()
        )
    }
    factory {
        SettingViewModel(
            MyIsolatedKoinContext.koin.get<DeleteLogUseCase>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>()
        )
    }
    // Like the other singles, built lazily on first request, by which time setup has assigned
    // MyIsolatedKoinContext.koin.
    single {
        MainScreenViewModel(
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>(),
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<ChatManager>()
        )
    }
    // A factory, so each request gets a fresh instance built from the current CacheSettings and
    // SettingsEventsFlow.
    factory {
        LanguageViewModel(
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>()
        )
    }
}

// ChatManager and AuthGenerator as singles, the use cases as factories.
val useCaseModule = module(moduleDeclaration = UseCaseModuleInit)
