/*
 * Lets Koin build a GetSettingsUseCase from ChatManager, CacheSettings and a dispatcher, each
 * looked up in the isolated context.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.domain.GetSettingsUseCase
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Builds a new GetSettingsUseCase from the isolated Koin context
internal object GetSettingsUseCaseDefinition : Function2<Scope, ParametersHolder, GetSettingsUseCase> {
  /**
   * Koin calls this on every request because the use case is registered as a factory, and the
   * scope and parameters passed in are ignored.
   */
  override fun invoke(
    scope: Scope,
    holder: ParametersHolder,
  ): GetSettingsUseCase {
    // Resolving ChatManager here creates that singleton, along with its own seven dependencies, if
    // it does not exist yet.
    val chatManager: ChatManager = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(ChatManager::class, null, null)
    val cacheSettings: CacheSettings = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CacheSettings::class, null, null)
    val dispatcher: CoroutineDispatcher = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoroutineDispatcher::class, null, null)
    return GetSettingsUseCase(chatManager, cacheSettings, dispatcher)
  }
}
