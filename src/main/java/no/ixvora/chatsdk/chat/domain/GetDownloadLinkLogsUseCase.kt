/*
 * Downloads the chat transcript in the requested format, saves its text to a local file and
 * returns both the file-store result and the raw text. The download, write and pairing all run
 * inside wrapResult, so any exception becomes a Failure.
 */
package no.ixvora.chatsdk.chat.domain

import kotlin.Pair

import kotlinx.coroutines.CoroutineDispatcher

import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.domain.base.BaseUseCase
import no.ixvora.chatsdk.chat.domain.entites.ResponseData
import no.ixvora.chatsdk.chat.sdk.data.entity.Format
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class GetDownloadLinkLogsUseCase(
    private val chatManager: ChatManager,
    private val dispatcher: CoroutineDispatcher,
    private val fileStore: FileStore
) : BaseUseCase(dispatcher), KoinComponent {
    override fun getKoin(): Koin {
        return MyIsolatedKoinContext.koin
    }

    suspend fun run(type:Format) = wrapResult {
        val responseBody = chatManager.downloadChat(type)
        val data = ResponseData(responseBody.string())
        Pair(
            fileStore.writeTextToFile(
                path = "${System.currentTimeMillis()}.${type}",
                data = data.content
            ), data.content
        )


    }


}
