/*
 * Registers eight network-layer types in a Koin module as root-scope singletons, from the
 * interceptors through NetworkCalls, each with no qualifier and no extra bound types. Every entry
 * follows the same four steps. It builds a BeanDefinition naming its builder object, wraps it in a
 * singleton factory, queues it for eager creation when the module asks for that, and then pairs
 * the module with the factory. The suppression lets this file reach Koin module members that are
 * not public to outside code.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.sdk.data.api.Api
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.api.SettingsApi
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.AuthInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.CommonHeadersInterceptor
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.LoggingInterceptor
import okhttp3.OkHttpClient
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.registry.ScopeRegistry
import retrofit2.Retrofit

// Registers the network layer singletons in the root scope of a Koin module
internal object NetworkModuleInit : Function1<Module, Unit> {
  /**
   * Registration order does not fix creation order, because Koin builds each singleton the first
   * time it is resolved. The entries could therefore be reordered without changing which instance
   * a lookup gets.
   */
  override fun invoke(
    module: Module,
  ) {
    // rootScopeQualifier puts the binding in the root scope, and null means no qualifier.
    // Kind.Singleton marks one shared instance, and the empty list means the type is found only
    // under its own class.
    val def0: BeanDefinition<AuthInterceptor> = BeanDefinition(ScopeRegistry.rootScopeQualifier, AuthInterceptor::class, null, AuthInterceptorDefinition, Kind.Singleton, emptyList())
    // The same SingleDefinitions helper turns every singleton definition in this file and in
    // UseCaseModuleInit into its factory.
    val fac0: SingleInstanceFactory<AuthInterceptor> = SingleDefinitions.createSingleInstance(def0, module)
    // The factory is queued only when the module was declared created-at-start, so the instance is
    // built as Koin starts instead of on first lookup.
    if (module._createdAtStart) module.prepareForCreationAtStart(fac0)
    KoinDefinition(module, fac0)
    val def1: BeanDefinition<CommonHeadersInterceptor> = BeanDefinition(ScopeRegistry.rootScopeQualifier, CommonHeadersInterceptor::class, null, CommonHeadersInterceptorDefinition, Kind.Singleton, emptyList())
    val fac1: SingleInstanceFactory<CommonHeadersInterceptor> = SingleDefinitions.createSingleInstance(def1, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac1)
    KoinDefinition(module, fac1)
    val def2: BeanDefinition<LoggingInterceptor> = BeanDefinition(ScopeRegistry.rootScopeQualifier, LoggingInterceptor::class, null, LoggingInterceptorDefinition, Kind.Singleton, emptyList())
    val fac2: SingleInstanceFactory<LoggingInterceptor> = SingleDefinitions.createSingleInstance(def2, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac2)
    KoinDefinition(module, fac2)
    val def3: BeanDefinition<OkHttpClient> = BeanDefinition(ScopeRegistry.rootScopeQualifier, OkHttpClient::class, null, OkHttpClientDefinition, Kind.Singleton, emptyList())
    val fac3: SingleInstanceFactory<OkHttpClient> = SingleDefinitions.createSingleInstance(def3, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac3)
    KoinDefinition(module, fac3)
    val def4: BeanDefinition<Retrofit> = BeanDefinition(ScopeRegistry.rootScopeQualifier, Retrofit::class, null, RetrofitDefinition, Kind.Singleton, emptyList())
    val fac4: SingleInstanceFactory<Retrofit> = SingleDefinitions.createSingleInstance(def4, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac4)
    KoinDefinition(module, fac4)
    val def5: BeanDefinition<Api> = BeanDefinition(ScopeRegistry.rootScopeQualifier, Api::class, null, ApiDefinition, Kind.Singleton, emptyList())
    val fac5: SingleInstanceFactory<Api> = SingleDefinitions.createSingleInstance(def5, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac5)
    KoinDefinition(module, fac5)
    val def6: BeanDefinition<SettingsApi> = BeanDefinition(ScopeRegistry.rootScopeQualifier, SettingsApi::class, null, SettingsApiDefinition, Kind.Singleton, emptyList())
    val fac6: SingleInstanceFactory<SettingsApi> = SingleDefinitions.createSingleInstance(def6, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac6)
    KoinDefinition(module, fac6)
    val def7: BeanDefinition<NetworkCalls> = BeanDefinition(ScopeRegistry.rootScopeQualifier, NetworkCalls::class, null, NetworkCallsDefinition, Kind.Singleton, emptyList())
    val fac7: SingleInstanceFactory<NetworkCalls> = SingleDefinitions.createSingleInstance(def7, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac7)
    KoinDefinition(module, fac7)
  }
}
