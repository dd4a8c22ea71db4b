/*
 * Gives Koin the construction function for ChatManager, gathering its seven constructor arguments
 * when the singleton is first resolved. Six of them come from lookups in the isolated context. The
 * first is that context's Koin object itself.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CoroutineDispatcher
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Builds the ChatManager singleton from the isolated Koin context
internal object ChatManagerDefinition : Function2<Scope, ParametersHolder, ChatManager> {
  override fun invoke(
    scope: Scope,
    holder: ParametersHolder,
  ): ChatManager {
    // This is read straight from the context rather than through KoinServiceLocator, and it is
    // handed to ChatManager as its first argument.
    val koin: Koin = MyIsolatedKoinContext.koin
    // Every lookup passes a null qualifier and null parameters, so each one resolves the plain
    // unqualified binding for its type.
    val dispatcher: CoroutineDispatcher = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoroutineDispatcher::class, null, null)
    val fileStore: FileStore = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(FileStore::class, null, null)
    val config: CoreSDKConfig = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CoreSDKConfig::class, null, null)
    val session: Session = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(Session::class, null, null)
    val networkCalls: NetworkCalls = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(NetworkCalls::class, null, null)
    val cacheSettings: CacheSettings = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(CacheSettings::class, null, null)
    return ChatManager(koin, dispatcher, fileStore, config, session, networkCalls, cacheSettings)
  }
}
