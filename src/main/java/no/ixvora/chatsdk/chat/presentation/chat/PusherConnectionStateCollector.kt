/*
 * Watches the Pusher connection state and logs every change at debug level. It re-subscribes to
 * the chat channel only when Pusher reports CONNECTED while the session state is also CONNECTED.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import com.pusher.client.connection.ConnectionState
import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

internal fun ChatViewModel.pusherConnectionStateCollector(): FlowCollector<ConnectionState> =
    FlowCollector<ConnectionState> { state ->
        Logger.log(
            level = LogLevelEnum.DEBUG,
            tag = tag,
            message = "Pusher state changed to: ${state.name}"
        )

        // When Pusher reconnects while the session is connected, re-subscribe to the chat channel
        if (state == ConnectionState.CONNECTED &&
            session.connectionState.value == KindlyConnectionState.CONNECTED
        ) {
            Logger.log(
                level = LogLevelEnum.INFO,
                tag = tag,
                message = "Pusher connected - re-subscribing ChatViewModel"
            )
            // Both conditions are required, so a Pusher reconnect while the session is still
            // connecting or has failed triggers no subscription here.
            subscribeToChannel()
        }
    }
