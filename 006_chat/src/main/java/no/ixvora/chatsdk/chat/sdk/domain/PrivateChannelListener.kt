/*
 * Routes events from one Pusher private chat channel to the ChatManager. When the subscription
 * succeeds, or when authentication fails, the channel is marked subscribed so that waiters are
 * released. Only on success does it also start fetching the latest messages. Each event is
 * dispatched by name: message, attachment and takeover payloads are decoded from JSON first, while
 * typing events pass the raw data string. All of them go to processIncomingEvent with Pusher as
 * the source.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import no.ixvora.chatsdk.chat.core.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPClient
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.entity.TakeoverData
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.AttachmentEventData
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

/**
 * The constructor's channelName is used only on authentication failure, because that callback is
 * not given a channel name.
 */
class PrivateChannelListener(
    private val manager: ChatManager,
    private val messageCallback: (messages: MessageDataSDK) -> Unit,
    private val channelName: String
) : PrivateChannelEventListener {
    /**
     * The channelName parameter shadows the constructor property, so the name reported by Pusher
     * is the one marked here.
     */
    override fun onSubscriptionSucceeded(channelName: String) {
        Logger.log(
            level = LogLevelEnum.DEBUG,
            tag = "${manager.tag}-Pusher",
            message = "onSubscriptionSucceeded, channelName = $channelName"
        )
        // The channel is marked before the fetch is launched, so anything waiting on the
        // subscription can continue without waiting for that fetch.
        manager.markChannelSubscribed(channelName)
        // fetchAndAddLatestMessages suspends, so it runs in a coroutine on the manager's
        // dispatcher instead of inside this non-suspending callback.
        CoroutineScope(manager.dispatcher).launch {
            manager.fetchAndAddLatestMessages()
        }
    }

    override fun onEvent(event: PusherEvent) {
        Logger.log(
            level = LogLevelEnum.DEBUG,
            tag = "${manager.tag}-Pusher",
            message = "onEvent, event = ${event.eventName}\n${Logger.prettyPrintJson(event.data)}"
        )
        // Unknown event names reach the else branch and are ignored.
        when (event.eventName) {
            "message" -> {
                // A payload that fails to decode becomes null, so ?.let skips it and the message
                // is dropped; only the debug log above records it.
                try {
                    HTTPClient.json.decodeFromString<MessageData>(event.data)
                } catch (e: Exception) {
                    null
                }?.let {
                    manager.processIncomingEvent(
                        data = it,
                        type = IncomingEventType.Message,
                        source = EventSource.Pusher,
                        callback = messageCallback
                    )
                }
            }

            "message-attachments-updated" -> {
                // As with messages, an undecodable attachment update is silently dropped.
                try {
                    HTTPClient.json.decodeFromString<AttachmentEventData>(event.data)
                } catch (e: Exception) {
                    null
                }?.let {
                    manager.processIncomingEvent(
                        data = it,
                        type = IncomingEventType.Attachments,
                        source = EventSource.Pusher,
                        callback = messageCallback
                    )
                }
            }

            "takeover" -> {
                // An undecodable takeover payload is likewise skipped.
                try {
                    HTTPClient.json.decodeFromString<TakeoverData>(event.data)
                } catch (e: Exception) {
                    null
                }?.let {
                    // No callback is passed for takeovers, so this call does not hand
                    // messageCallback to the manager.
                    manager.processIncomingEvent(
                        data = it,
                        type = IncomingEventType.Takeover,
                        source = EventSource.Pusher
                    )
                }
            }

            "agent_started_typing" -> {
                // Typing events are not decoded; isAgent = true marks the agent, and the bot
                // branches below pass false.
                manager.processIncomingEvent(
                    data = event.data,
                    type = IncomingEventType.TypingStarted(isAgent = true),
                    source = EventSource.Pusher
                )
            }

            "agent_stopped_typing" -> {
                manager.processIncomingEvent(
                    data = event.data,
                    type = IncomingEventType.TypingStopped(isAgent = true),
                    source = EventSource.Pusher
                )
            }

            "bot_started_typing" -> {
                manager.processIncomingEvent(
                    data = event.data,
                    type = IncomingEventType.TypingStarted(isAgent = false),
                    source = EventSource.Pusher
                )
            }

            "bot_stopped_typing" -> {
                manager.processIncomingEvent(
                    data = event.data,
                    type = IncomingEventType.TypingStopped(isAgent = false),
                    source = EventSource.Pusher
                )
            }

            else -> Unit
        }
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        // The failure message and exception are logged at ERROR under the manager's tag.
        ExceptionLogger.logException(
            e,
            StringBuilder("onAuthenticationFailure, message = ").append(message).append(", exception = "),
            Logger,
            LogLevelEnum.ERROR,
            manager.tag
        )
        // Unblock callers waiting for the subscription even though authentication failed.
        manager.markChannelSubscribed(channelName)
    }
}
