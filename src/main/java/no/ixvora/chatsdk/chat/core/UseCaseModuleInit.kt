/*
 * Registers the domain layer in a Koin module's root scope, with ChatManager and AuthGenerator as
 * singletons and the three use cases as factories that build a fresh object on each lookup.
 * Singletons take the same path as in NetworkModuleInit, including the created-at-start check.
 * Factories skip that check and are indexed directly. The file suppression gives access to Koin
 * module members that are not public.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.domain.GetSettingsUseCase
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.registry.ScopeRegistry

// Registers ChatManager and AuthGenerator as singletons and the use cases as factories
internal object UseCaseModuleInit : Function1<Module, Unit> {
  /**
   * For example, two lookups of DeleteLogUseCase return two separate objects, yet both hold the
   * one ChatManager created by the first entry here.
   */
  override fun invoke(
    module: Module,
  ) {
    val def0: BeanDefinition<ChatManager> = BeanDefinition(ScopeRegistry.rootScopeQualifier, ChatManager::class, null, ChatManagerDefinition, Kind.Singleton, emptyList())
    val fac0: SingleInstanceFactory<ChatManager> = SingleDefinitions.createSingleInstance(def0, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac0)
    KoinDefinition(module, fac0)
    val def1: BeanDefinition<AuthGenerator> = BeanDefinition(ScopeRegistry.rootScopeQualifier, AuthGenerator::class, null, AuthGeneratorDefinition, Kind.Singleton, emptyList())
    val fac1: SingleInstanceFactory<AuthGenerator> = SingleDefinitions.createSingleInstance(def1, module)
    if (module._createdAtStart) module.prepareForCreationAtStart(fac1)
    KoinDefinition(module, fac1)
    // Kind.Factory tells Koin to run DeleteLogUseCaseDefinition on every request instead of
    // caching the result.
    val def2: BeanDefinition<DeleteLogUseCase> = BeanDefinition(ScopeRegistry.rootScopeQualifier, DeleteLogUseCase::class, null, DeleteLogUseCaseDefinition, Kind.Factory, emptyList())
    val fac2: FactoryInstanceFactory<DeleteLogUseCase> = FactoryInstanceFactory(def2)
    // indexPrimaryType records the factory under its class so that lookups by DeleteLogUseCase
    // find it. Without this step the definition would exist but could not be resolved.
    module.indexPrimaryType(fac2)
    KoinDefinition(module, fac2)
    val def3: BeanDefinition<GetDownloadLinkLogsUseCase> = BeanDefinition(ScopeRegistry.rootScopeQualifier, GetDownloadLinkLogsUseCase::class, null, GetDownloadLinkLogsUseCaseDefinition, Kind.Factory, emptyList())
    val fac3: FactoryInstanceFactory<GetDownloadLinkLogsUseCase> = FactoryInstanceFactory(def3)
    module.indexPrimaryType(fac3)
    KoinDefinition(module, fac3)
    val def4: BeanDefinition<GetSettingsUseCase> = BeanDefinition(ScopeRegistry.rootScopeQualifier, GetSettingsUseCase::class, null, GetSettingsUseCaseDefinition, Kind.Factory, emptyList())
    val fac4: FactoryInstanceFactory<GetSettingsUseCase> = FactoryInstanceFactory(def4)
    module.indexPrimaryType(fac4)
    KoinDefinition(module, fac4)
  }
}
