/*
 * Sends a button click in two stages: a best-effort local event, then the request to the server.
 * First it turns the clicked button, its message and the session's current message list into
 * Kindly event models, emits a button-click event and records a metric. Any exception in that
 * stage is only logged. The request to the buttonClick endpoint is then always attempted, carrying
 * the chat bubble token, and its response is returned.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.util.UUID

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.domain.mapper.toButtonSDK
import no.ixvora.chatsdk.chat.domain.mapper.toMessageSDK
import no.ixvora.chatsdk.chat.models.KindlyEventAttachment
import no.ixvora.chatsdk.chat.models.KindlyEventButton
import no.ixvora.chatsdk.chat.models.KindlyEventImage
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventMessage
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.sdk.data.api.Endpoint
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPHeader
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.entity.ButtonAction
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import no.ixvora.chatsdk.chat.sdk.data.mapper.toButtonData
import no.ixvora.chatsdk.chat.sdk.data.mapper.toMessageData

internal suspend fun ChatManager.sendButtonClick(
    message: MessageChat,
    button: ButtonChat,
    newContext: Map<String, String>?
): MessageActionResponse {
    // These conversions run before the try block, so an exception thrown here reaches the caller,
    // and neither the event nor the request happens.
    val messageSDK = message.toMessageSDK()
    val buttonSDK = button.toButtonSDK()

    // Everything inside this block is best-effort. Any Exception is logged and dropped, and the
    // HTTP request below still runs.
    try {
        // Null fields become empty strings and a null index becomes 0, so a button without a label
        // is emitted with label "". hasBeenSelected carries the button's clicked flag.
        val kindlyButton = KindlyEventButton(
            id = button.id ?: "",
            type = button.buttonType ?: "",
            label = button.label ?: "",
            value = button.value ?: "",
            index = button.index ?: 0,
            hasBeenSelected = button.clicked,
            context = button.context
        )

        // The sender follows isMine: true gives USER and false gives BOT. created, exchangeID and
        // exchangeType are always null here. Each attachment carries only its id, and its other
        // fields are empty strings.
        val kindlyMessage = KindlyEventMessage(
            id = message.id ?: "",
            chatId = message.chatId,
            text = message.message,
            sender = if (message.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
            created = null,
            isFromUser = message.isMine,
            exchangeID = null,
            videoSource = message.videoSource,
            exchangeType = null,
            buttons = message.buttons.map { btn ->
                KindlyEventButton(
                    id = btn.id ?: "",
                    type = btn.buttonType ?: "",
                    label = btn.label ?: "",
                    value = btn.value ?: "",
                    index = btn.index ?: 0,
                    hasBeenSelected = btn.clicked,
                    context = btn.context
                )
            },
            images = message.imageCarousel?.map { img ->
                KindlyEventImage(
                    url = img.imageUrl ?: "",
                    altText = img.altText,
                    id = img.id
                )
            } ?: emptyList(),
            attachments = message.attachments.map { attachmentId ->
                KindlyEventAttachment(
                    id = attachmentId,
                    name = "",
                    format = "",
                    status = "",
                    sender = "",
                    storagePath = ""
                )
            }
        )

        // Reads the session's message list as it stands at this moment. Here a message counts as
        // from the user only when fromBot is exactly false, so a null fromBot maps to BOT. Null
        // button, image and attachment lists become empty lists. Every history button has
        // hasBeenSelected false, unlike the clicked message's buttons.
        val kindlyMessages = session.messages.value.map { msg ->
            KindlyEventMessage(
                id = msg.id ?: "",
                chatId = msg.chatId,
                text = msg.message,
                sender = if (msg.fromBot == false) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                created = null,
                isFromUser = msg.fromBot == false,
                exchangeID = msg.exchangeId,
                videoSource = msg.videoSource,
                exchangeType = null,
                buttons = msg.buttons?.map { btn ->
                    KindlyEventButton(
                        id = btn.id ?: "",
                        type = btn.buttonType ?: "",
                        label = btn.label ?: "",
                        value = btn.value ?: "",
                        index = btn.index ?: 0,
                        hasBeenSelected = false,
                        context = btn.context
                    )
                } ?: emptyList(),
                images = msg.imageCarousel?.map { img ->
                    KindlyEventImage(
                        url = img.imageUrl ?: "",
                        altText = img.altText,
                        id = img.id
                    )
                } ?: emptyList(),
                attachments = msg.attachmentIds?.map { attachmentId ->
                    KindlyEventAttachment(
                        id = attachmentId,
                        name = "",
                        format = "",
                        status = "",
                        sender = "",
                        storagePath = ""
                    )
                } ?: emptyList()
            )
        }

        Logger.log(LogLevelEnum.VERBOSE, tag, "about to emit button click event: buttonType=${button.buttonType}, buttonId=${button.id}")
        // Passes the clicked button, its type (empty if null), the whole history and the clicked
        // message, in that order.
        KindlyEventManager.emitButtonClick(
            kindlyButton,
            button.buttonType ?: "",
            kindlyMessages,
            kindlyMessage
        )
        Logger.log(LogLevelEnum.VERBOSE, tag, "button click event emitted successfully")
        // Reached only if the emit call did not throw. The metric is keyed by the button id, or by
        // "unknown" when the id is null.
        MetricsService.trackButtonClick(button.id ?: "unknown", "chat")

    } catch (e: Exception) {
        // Both log lines report the same exception message, at ERROR level.
        Logger.log(LogLevelEnum.ERROR, tag, "Failed to emit button click event: ${e.message}")
        Logger.log(LogLevelEnum.ERROR, tag, "error in button click event emission: ${e.message}")
    }

    // Each call sends a fresh random temporaryId, so a repeated click is a separate exchange. A
    // non-null newContext replaces LifecycleVars.kindlyContext entirely rather than merging with
    // it.
    return httpClient.requestWithJsonBody<ButtonAction, MessageActionResponse>(
        endpoint = Endpoint.buttonClick,
        headers = listOf(
            HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)
        ),
        jsonBody = ButtonAction(
            button = buttonSDK.toButtonData(),
            chatMessage = messageSDK.toMessageData(),
            temporaryId = UUID.randomUUID().toString(),
            newContext = newContext ?: LifecycleVars.kindlyContext
        ),
    )
}
