/*
 * Lets Koin build a DeleteLogUseCase from a dispatcher and the shared ChatManager, both looked up
 * in the isolated context each time invoke runs.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Builds a new DeleteLogUseCase from the isolated Koin context
internal object DeleteLogUseCaseDefinition : Function2<Scope, ParametersHolder, DeleteLogUseCase> {
  /**
   * The use case is registered as a factory, so this runs on every request, yet each new use case
   * still gets the same ChatManager singleton.
   */
  override fun invoke(
    scope: Scope,
    holder: ParametersHolder,
  ): DeleteLogUseCase {
    val dispatcher: CoroutineDispatcher = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoroutineDispatcher::class, null, null)
    val chatManager: ChatManager = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(ChatManager::class, null, null)
    return DeleteLogUseCase(dispatcher, chatManager)
  }
}
