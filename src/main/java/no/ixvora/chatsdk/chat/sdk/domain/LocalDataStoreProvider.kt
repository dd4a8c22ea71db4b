/*
 * Supplies a LocalDataStore on each call by resolving it from ChatManager's Koin root scope.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore

class LocalDataStoreProvider(
    private val chatManager: ChatManager
) : () -> LocalDataStore {
    override fun invoke(): LocalDataStore = chatManager.koin.scopeRegistry.rootScope.get<LocalDataStore>()
}
