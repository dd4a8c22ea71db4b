/*
 * Groups the SDK's Koin bindings into four modules: the network, view-model and use-case modules
 * delegate to their declaration functions, while the framework module registers shared
 * infrastructure through the definition objects in this package.
 */
package no.ixvora.chatsdk.chat.core

import org.koin.dsl.module

val networkModule = module {
    networkModuleDeclaration()
}

val vmModule = module {
    vmModuleDeclaration()
}

val useCaseModule = module {
    useCaseModuleDeclaration()
}
/**
 * Each single is created lazily on first request and then reused, so each definition below runs at
 * most once per Koin container.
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
