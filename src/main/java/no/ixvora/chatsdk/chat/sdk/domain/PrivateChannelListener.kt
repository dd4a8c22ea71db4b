/*
 * Receives events from a private Pusher channel and forwards them to
 * ChatManager.processIncomingEvent, each tagged with EventSource.Pusher. Typing events pass their
 * raw payload string straight through. Message, takeover and attachment events are first parsed
 * with the shared gson instance into typed entities. The messageCallback given at construction is
 * passed on only for message and attachment events, so the manager can report the resulting
 * MessageDataSDK values back to whoever created the listener. Subscription and authentication
 * outcomes are only logged.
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

internal class PrivateChannelListener(
    private val manager: ChatManager,
    private val messageCallback: (MessageDataSDK) -> (Unit)
) :
    PrivateChannelEventListener {
    override fun onSubscriptionSucceeded(channelName: String) {
        Logger.log(
            LogLevelEnum.DEBUG,
            "${manager.tag}-Pusher", "onSubscriptionSucceeded, channelName = $channelName"
        )
    }

    override fun onEvent(event: PusherEvent) {
        Logger.log(
            LogLevelEnum.DEBUG,
            "${manager.tag}-Pusher", "onEvent, event = ${event.eventName}"
        )

        // Event names are matched exactly, and any name not listed falls to the empty else branch,
        // so it is dropped after the debug log.
        when (event.eventName) {
            "agent_started_typing" -> {
                // Typing events carry the unparsed payload, and the flag is true for agent events
                // and false for bot events in both the start and stop cases.
                manager.processIncomingEvent(
                    event.data,
                    IncomingEventType.TypingStarted(true),
                    EventSource.Pusher
                )
            }

            "bot_started_typing" -> {
                manager.processIncomingEvent(
                    event.data,
                    IncomingEventType.TypingStarted(false),
                    EventSource.Pusher
                )
            }

            "agent_stopped_typing" -> {
                manager.processIncomingEvent(
                    event.data,
                    IncomingEventType.TypingStopped(true),
                    EventSource.Pusher
                )
            }

            "bot_stopped_typing" -> {
                manager.processIncomingEvent(
                    event.data,
                    IncomingEventType.TypingStopped(false),
                    EventSource.Pusher
                )
            }

            "message" -> {
                // Gson returns null for an empty payload, so the null check skips such events
                // rather than passing null to the manager.
                val data = gson.fromJson(event.data, MessageData::class.java)
                if (data != null) {
                    manager.processIncomingEvent(
                        data,
                        IncomingEventType.Message,
                        EventSource.Pusher,
                        messageCallback
                    )
                }
            }

            "takeover" -> {
                val data = gson.fromJson(event.data, TakeoverData::class.java)
                if (data != null) {
                    // No messageCallback is passed here, unlike in the message and attachment
                    // branches.
                    manager.processIncomingEvent(
                        data,
                        IncomingEventType.Takeover,
                        EventSource.Pusher,
                    )
                }
            }

            "message-attachments-updated" -> {
                val data = gson.fromJson(event.data, AttachmentEventData::class.java)
                if (data != null) {
                    manager.processIncomingEvent(
                        data,
                        IncomingEventType.Attachments,
                        EventSource.Pusher,
                        messageCallback
                    )

                }
            }

            else -> {}
        }
    }

    /**
     * This failure is logged under manager.tag without the -Pusher suffix, and no retry or state
     * change happens here.
     */
    override fun onAuthenticationFailure(message: String, e: Exception) {
        Logger.log(
            LogLevelEnum.ERROR,
            manager.tag, "onAuthenticationFailure, message = $message, exception = ${e.message}"
        )
    }
}
