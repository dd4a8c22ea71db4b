/*
 * Supplies Koin with the construction function for AuthGenerator. When Koin asks for an instance,
 * invoke pulls four dependencies out of the isolated context and passes them positionally to the
 * constructor.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Builds the AuthGenerator singleton from the isolated Koin context
internal object AuthGeneratorDefinition : Function2<Scope, ParametersHolder, AuthGenerator> {
  /**
   * The scope and parameter holder that Koin passes in are ignored, so parameters given at lookup
   * time never reach the constructor.
   */
  override fun invoke(
    scope: Scope,
    holder: ParametersHolder,
  ): AuthGenerator {
    // Resolving ChatManager here first builds that singleton if nothing has asked for it yet.
    val chatManager: ChatManager = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(ChatManager::class, null, null)
    val dispatcher: CoroutineDispatcher = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoroutineDispatcher::class, null, null)
    val localDataStore: LocalDataStore = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(LocalDataStore::class, null, null)
    val config: CoreSDKConfig = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoreSDKConfig::class, null, null)
    return AuthGenerator(chatManager, dispatcher, localDataStore, config)
  }
}
