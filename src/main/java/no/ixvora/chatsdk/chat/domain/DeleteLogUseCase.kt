/*
 * Deletes the chat logs through the chat manager on the given dispatcher and maps the HTTP
 * response to a Result, resolving Koin lookups from the isolated SDK container.
 */
package no.ixvora.chatsdk.chat.domain

import kotlinx.coroutines.CoroutineDispatcher

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.base.BaseUseCase
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class DeleteLogUseCase(
    dispatcher: CoroutineDispatcher,
    internal val chatManager: ChatManager,
) : BaseUseCase(dispatcher), KoinComponent {
    override fun getKoin(): Koin {
        return MyIsolatedKoinContext.koin
    }
    suspend fun launch() = wrapResponseResult {
        chatManager.deleteChatLogs()
    }
}
