/*
 * Turns a tapped chat button into listener events, a metric and a request to the chat API. First
 * the domain message and button are mapped to SDK models for the request. Then separate event
 * models are built: the clicked button, the message that holds it, and a snapshot of every message
 * in session.messages. These are handed to KindlyEventManager, and afterwards the request goes out
 * with session.kindlyToken. Event models use empty strings and index 0 where the source fields are
 * null.
 */
package no.ixvora.chatsdk.chat.sdk.domain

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
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.entity.ButtonAction
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageSDK
import no.ixvora.chatsdk.chat.sdk.data.mapper.toButtonData
import no.ixvora.chatsdk.chat.sdk.data.mapper.toMessageData
import no.ixvora.chatsdk.chat.sdk.data.store.entity.ButtonSDK
import retrofit2.Response

/**
 * Emits a button click event and a metric, then posts the click to the API and returns its
 * response. Any Exception raised while building or emitting the event is logged and swallowed, so
 * the API call still runs. A non-null newContext replaces LifecycleVars.kindlyContext in the request.
 */
suspend fun ChatManager.postButtonClick(message: MessageChat, button: ButtonChat, newContext: Map<String, String>?): Response<MessageActionResponse> {
    // These conversions run before the try block, so a failure in them aborts the whole call,
    // while the request payload does not depend on event building succeeding.
    val messageSDK: MessageSDK = message.toMessageSDK()
    val buttonSDK: ButtonSDK = button.toButtonSDK()
    
    // Emit button click event to KindlyEventManager; failures here don't stop the API call
    try {
        // Emit the triggering button
        val emittedButton = KindlyEventButton(
            id = button.id ?: "",
            buttonType = button.buttonType ?: "",
            label = button.label ?: "",
            value = button.value ?: "",
            index = button.index ?: 0,
            clicked = button.clicked,
            context = button.context
        )
        
        // Emit the triggering message
        val emittedMessage = KindlyEventMessage(
            id = message.id ?: "",
            message = message.message,
            sender = if (message.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
            created = null,
            isMine = message.isMine,
            exchangeId = null,
            videoSource = message.videoSource,
            exchangeType = null,
            buttons = message.buttons.map { b ->
                KindlyEventButton(
                    id = b.id ?: "",
                    buttonType = b.buttonType ?: "",
                    label = b.label ?: "",
                    value = b.value ?: "",
                    index = b.index ?: 0,
                    clicked = b.clicked,
                    context = b.context
                )
            },
            imageCarousel = message.imageCarousel?.map { img ->
                KindlyEventImage(
                    imageUrl = img.imageUrl ?: "",
                    altText = img.altText,
                    id = img.id
                )
            } ?: emptyList(),
            attachments = message.attachments.map { attId ->
                KindlyEventAttachment(
                    id = attId,
                    name = "",
                    format = "",
                    status = "",
                    sender = "",
                    storagePath = ""
                )
            }
        )
        
        // Convert all current session chat messages to KindlyEventMessage for the callback
        val chatMessages = session.messages.value.map { msg ->
            val isMineValue = msg.fromBot == false
            // In the snapshot a message counts as the user's only when fromBot is exactly false,
            // so a null fromBot is reported as BOT. Every snapshot button has clicked set to
            // false, unlike the triggering message, whose flags come from ButtonChat. Null button,
            // image or attachment lists become empty lists, and attachments carry only their id
            // with empty strings elsewhere.
            KindlyEventMessage(
                id = msg.id ?: "",
                message = msg.message,
                sender = if (isMineValue) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                created = null,
                isMine = isMineValue,
                exchangeId = msg.exchangeId,
                videoSource = msg.videoSource,
                exchangeType = null,
                buttons = msg.buttons?.map { button ->
                    KindlyEventButton(
                        id = button.id ?: "",
                        buttonType = button.buttonType ?: "",
                        label = button.label ?: "",
                        value = button.value ?: "",
                        index = button.index ?: 0,
                        clicked = false,
                        context = button.context
                    )
                } ?: emptyList(),
                imageCarousel = msg.imageCarousel?.map { img ->
                    KindlyEventImage(
                        imageUrl = img.imageUrl ?: "",
                        altText = img.altText,
                        id = img.id
                    )
                } ?: emptyList(),
                attachments = msg.attachmentIds?.map { id ->
                    KindlyEventAttachment(
                        id = id,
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
        // The button type appears twice, inside emittedButton and as its own argument, and a null
        // type becomes an empty string in both.
        KindlyEventManager.emitButtonClick(
            button = emittedButton,
            buttonType = button.buttonType ?: "",
            chat = chatMessages,
            message = emittedMessage
        )
        Logger.log(LogLevelEnum.VERBOSE, tag, "button click event emitted successfully")
        
        // The metric is recorded only if the emit call returned normally, and a missing button id
        // is tracked as "unknown".
        MetricsService.trackButtonClick(button.id ?: "unknown", "chat")
    } catch (e: Exception) {
        // Only Exception subtypes are caught, so an Error thrown while building or emitting still
        // escapes before the request is sent.
        Logger.log(LogLevelEnum.ERROR, tag, "Failed to emit button click event: ${e.message}")
        Logger.log(LogLevelEnum.ERROR, tag, "error in button click event emission: ${e.message}")
    }
    
    // The fallback is chosen per call. A null newContext sends the current
    // LifecycleVars.kindlyContext, while an empty map is non-null and replaces it with no context.
    // The Retrofit Response is returned unchecked, so the caller must inspect HTTP failures.
    return api.postButtonClick(token = session.kindlyToken, ButtonAction(buttonSDK.toButtonData(), messageSDK.toMessageData(), newContext = newContext ?: LifecycleVars.kindlyContext))
}
