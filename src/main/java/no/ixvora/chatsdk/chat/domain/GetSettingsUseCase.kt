/*
 * Holds the chat manager, settings cache and dispatcher but defines no operation of its own.
 */
package no.ixvora.chatsdk.chat.domain

import kotlinx.coroutines.CoroutineDispatcher

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.base.BaseUseCase
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class GetSettingsUseCase (
    private val chatManager: ChatManager,
    private val cacheSettings: CacheSettings,
    private val dispatcher: CoroutineDispatcher
) :
    BaseUseCase(dispatcher), KoinComponent {
        /**
         * Overriding getKoin makes this class resolve its Koin lookups from the isolated SDK
         * container instead of the global one.
         */
        override fun getKoin(): Koin {
            return MyIsolatedKoinContext.koin
        }

}
