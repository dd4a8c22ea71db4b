/*
 * Dispatches each Pusher event from the view model to the matching connect, subscribe,
 * unsubscribe, disconnect, typing or reinitialisation method.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel.PusherEvent

internal fun ChatViewModel.pusherEventCollector(): FlowCollector<PusherEvent> =
    FlowCollector<PusherEvent> { pusherEvent ->
        Logger.log(tag, "launch = $pusherEvent")
        // MessageSendError and ServerError match but do nothing. ServerError is matched with is
        // because it is a class rather than a single object.
        when(pusherEvent) {
            PusherEvent.Connect -> { connectToPusher() }
            PusherEvent.Subscribe -> { subscribeToChannel() }
            PusherEvent.ConnectAndSubscribe -> { connectAndSubscribeToPusher() }
            PusherEvent.UnSubscribe -> { unSubscribe() }
            PusherEvent.Disconnect -> { disconnect() }
            PusherEvent.MessageUpdate -> { typingMessage() }
            PusherEvent.ReInitial -> reInitial()
            PusherEvent.MessageSendError -> {}
            is PusherEvent.ServerError -> {}
        }
    }
