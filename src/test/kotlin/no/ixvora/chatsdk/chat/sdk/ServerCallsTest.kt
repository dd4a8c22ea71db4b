package no.ixvora.chatsdk.chat.sdk

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.sdk.data.api.Api
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.awaitPromise
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectModel
import no.ixvora.chatsdk.chat.domain.mapper.toMessageSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One request and its parsed answer for connect, message and an upload, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    @Test
    fun connectMessageAndUpload() = runBlocking {
        ChatTestSupport.startChat()
        val koin = MyIsolatedKoinContext.koin
        val api = koin.get<Api>()

        val connection = api.connect("stub-bot", language = "nb", connectModel = ConnectModel()).body()!!
        val chat = ChatTestSupport.stub.chatByToken(connection.token)!!
        assertEquals(chat.id, connection.chatId)
        assertEquals("nb", chat.language)
        assertTrue(connection.greeting!!.message!!.startsWith("Hei!"))

        // toMessageSDK maps the domain message to the body the API posts; the returned id must
        // name the stored message.
        val sent = api.postMessage(connection.token, MessageChat(message = "hello", isMine = true).toMessageSDK()).body()!!
        assertEquals("hello", chat.message(sent.id)!!.get("message").asString)

        // The file is written to the app's cache dir so that a file Uri can point at it.
        val file = File(ChatTestSupport.app.cacheDir, "note.txt").apply { writeText("some notes") }
        val uploaded = koin.get<NetworkCalls>().uploadFile(Uri.fromFile(file), null).awaitPromise()
        // The stored attachment is looked up across all chats by the id the upload returned.
        // single() fails on none or several, so exactly one attachment must carry that id.
        val attachment = ChatTestSupport.stub.chats.flatMap { it.attachments.values }.single { it.id == uploaded.attachments.single().id }
        assertEquals("note.txt", attachment.name)
        assertEquals(attachment.storagePath, uploaded.attachments.single().storagePath)
        assertEquals("some notes", String(attachment.bytes!!))
    }
}
