package no.ixvora.chatsdk.chat.presentation.chat

import com.google.gson.JsonObject
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.insertSuperscriptsIntoHtml
import no.ixvora.chatsdk.chat.sdk.data.entity.ChatMessageReferenceModel
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    @Test
    fun connectsSubscribesAndGetsTheBotsReplyPushedOnItsChannel() {
        ChatTestSupport.startChat()
        val viewModel = MyIsolatedKoinContext.koin.get<ChatViewModel>()
        val session = MyIsolatedKoinContext.koin.get<Session>()
        val channel = "private-chatbubble-${session.kindlyToken}"
        // connect answered (the greeting is listed), then the channel subscribed (an ignored event reaches one socket)
        waitFor { viewModel.getListMessages().any { it.message?.startsWith("Hi!") == true } }
        waitFor { stub.pusher.publish(channel, "client-check", JsonObject()) == 1 }

        // The message is sent only after the subscription is seen, since the bot's reply comes as
        // an event on that channel.
        viewModel.sendMessage("hello")
        waitFor(5_000) { viewModel.getListMessages().any { it.message?.startsWith("Hello again!") == true } }
        assertEquals("hello", stub.chatByToken(session.kindlyToken)!!.messages.first { it.get("sender")?.asString == "USER" }.get("message").asString)
    }

    @Test
    fun eachReferenceGetsItsSuperscriptAfterItsWordPastEntitiesAndEarlierSuperscripts() {
        // Offsets count plain-text characters. In "Tom & Jerry run. Cats purr." offset 11 is just
        // after Jerry and 21 just after Cats, so the expected HTML counts &amp; as one character
        // and is not shifted by the first <sup>. Numbers follow list order.
        val references = listOf(11, 21).map { ChatMessageReferenceModel(url = "https://example.com/$it", offset = it, _id = "$it") }
        assertEquals(
            "Tom &amp; Jerry<sup>1</sup> run. Cats<sup>2</sup> purr.",
            insertSuperscriptsIntoHtml("Tom &amp; Jerry run. Cats purr.", references)
        )
    }
}
