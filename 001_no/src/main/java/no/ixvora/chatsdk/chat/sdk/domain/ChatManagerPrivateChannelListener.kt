/*
 * Receives events from a private Pusher channel and routes them by event name to the manager's
 * processIncomingEvent, tagging each one with EventSource.Pusher. Message and attachment payloads
 * are parsed with gson and passed along with messageCallback. Typing events pass the raw data
 * string, with the Boolean telling agent events (true) from bot events (false). Event names not
 * matched by the when are ignored.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.gson
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.entity.TakeoverData
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.AttachmentEventData
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

class ChatManagerPrivateChannelListener(
    private val manager: ChatManager,
    private val messageCallback: (MessageDataSDK) -> Unit,
): PrivateChannelEventListener {

    /**
     * Subscription success is only logged, under the manager tag with a -Pusher suffix.
     */
    override fun onSubscriptionSucceeded(channelName: String?) {
        Logger.log(LogLevelEnum.DEBUG, manager.tag + "-Pusher", "onSubscriptionSucceeded, channelName = $channelName")
    }

    override fun onEvent(event: PusherEvent) {
        Logger.log(LogLevelEnum.DEBUG, manager.tag + "-Pusher", "onEvent, event = ${event.eventName}")
        when (event.eventName) {
            "message" -> {
                // If gson yields null, the let block is skipped and nothing is forwarded.
                gson.fromJson(event.data, MessageData::class.java)?.let { messageData ->
                    manager.processIncomingEvent(messageData, IncomingEventType.Message, EventSource.Pusher, messageCallback)
                }
            }
            "message-attachments-updated" -> {
                gson.fromJson(event.data, AttachmentEventData::class.java)?.let { attachments ->
                    manager.processIncomingEvent(attachments, IncomingEventType.Attachments, EventSource.Pusher, messageCallback)
                }
            }
            "takeover" -> {
                // Takeover data is parsed like the others, but messageCallback is not passed to
                // processIncomingEvent for it.
                gson.fromJson(event.data, TakeoverData::class.java)?.let { takeover ->
                    manager.processIncomingEvent(takeover, IncomingEventType.Takeover, EventSource.Pusher)
                }
            }
            "agent_started_typing" -> {
                manager.processIncomingEvent(event.data, IncomingEventType.TypingStarted(true), EventSource.Pusher)
            }
            "agent_stopped_typing" -> {
                manager.processIncomingEvent(event.data, IncomingEventType.TypingStopped(true), EventSource.Pusher)
            }
            "bot_started_typing" -> {
                manager.processIncomingEvent(event.data, IncomingEventType.TypingStarted(false), EventSource.Pusher)
            }
            "bot_stopped_typing" -> {
                manager.processIncomingEvent(event.data, IncomingEventType.TypingStopped(false), EventSource.Pusher)
            }
        }
    }

    /**
     * Authentication failures are only logged at ERROR level, and no retry or resubscription is
     * started here.
     */
    override fun onAuthenticationFailure(message: String?, e: Exception?) {
        Logger.log(LogLevelEnum.ERROR, manager.tag, "onAuthenticationFailure, message = $message, exception = ${e?.message}")
    }

}
