/*
 * Lets Koin build a GetDownloadLinkLogsUseCase by fetching ChatManager, a dispatcher and FileStore
 * from the isolated context and passing them in that order.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Builds a new GetDownloadLinkLogsUseCase from the isolated Koin context
internal object GetDownloadLinkLogsUseCaseDefinition : Function2<Scope, ParametersHolder, GetDownloadLinkLogsUseCase> {
  /**
   * This runs once per request because the use case is a factory. The scope and parameters Koin
   * supplies are not used, and all three dependencies are resolved from the context on each call.
   */
  override fun invoke(
    scope: Scope,
    holder: ParametersHolder,
  ): GetDownloadLinkLogsUseCase {
    val chatManager: ChatManager = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(ChatManager::class, null, null)
    val dispatcher: CoroutineDispatcher = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoroutineDispatcher::class, null, null)
    val fileStore: FileStore = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(FileStore::class, null, null)
    return GetDownloadLinkLogsUseCase(chatManager, dispatcher, fileStore)
  }
}
