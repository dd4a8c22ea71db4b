/*
 * Converts chat messages, buttons, image carousels and connection replies between two sets of
 * entity types by copying each field under the same name. toSDKMessage builds a MessageDataSDK
 * from a MessageData. It parses the raw message format, system dialogue type and category strings
 * into typed values, and it runs the carousel and buttons through the list helpers below.
 * toMessageData goes the other way from a MessageSDK and turns those typed values back into raw
 * strings. Every list helper maps one item to one item and keeps the order, so n items in always
 * gives n items out. The log tag is the only state the functions share.
 */
package no.ixvora.chatsdk.chat.sdk.data.mapper

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.sdk.data.entity.ButtonDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectiondData
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageCarouselSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.ButtonSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType

/**
 * Tag attached to every log entry written here; of all the functions, only toSDKMessage logs
 * anything.
 */
private const val TAG = "MessageMapper"

/**
 * Maps MessageData to MessageDataSDK
 */
public fun MessageData.toSDKMessage(): MessageDataSDK {
    val data = this
    // The log calls run at VERBOSE level and only report on the conversion; the returned value
    // does not depend on them.
    Logger.log(LogLevelEnum.VERBOSE, TAG, "messageMapper Converting MessageData to MessageDataSDK")
    // A null carousel is logged as size 0, the same as an empty one, so this entry alone cannot
    // tell the two cases apart.
    Logger.log(LogLevelEnum.VERBOSE, TAG, "messageMapper data.imageCarousel size = ${data.imageCarousel?.size ?: 0}")
    
    // Debug each imageCarousel item before conversion
    data.imageCarousel?.forEachIndexed { index, item ->
        Logger.log(LogLevelEnum.VERBOSE, TAG, "messageMapper imageCarousel[$index] = id=${item.id}, imageUrl=${item.imageUrl}, altText=${item.altText}")
    }
    
    // A null carousel stays null here rather than being turned into an empty list, unlike buttons
    // further down. Each ImageCarouselSDK becomes an ImageItem with the same eight fields, so the
    // converted size always equals the input size: three items in gives three items out, and the
    // second size log shows the same number as the first.
    val convertedImageCarousel = data.imageCarousel?.toImageCarousel()
    
    Logger.log(LogLevelEnum.VERBOSE, TAG, "messageMapper convertedImageCarousel size = ${convertedImageCarousel?.size ?: 0}")
    
    // Only attachments, labelsTriggered, suggestions and buttons are defaulted to empty lists when
    // null; every other field passes through as is, and the three typed fields are parsed from
    // their raw strings.
    return MessageDataSDK(
        sessionId = data.sessionId,
        botId = data.botId,
        chatId = data.chatId,
        chatSource = data.chatSource,
        chatLanguageCode = data.chatLanguageCode,
        fromBot = data.fromBot,
        sender = data.sender,
        replyToId = data.replyToId,
        lastUserMessageId = data.lastUserMessageId,
        skillSubscriptionId = data.skillSubscriptionId,
        isFollowup = data.isFollowup,
        message = data.message,
        messageFormat = MessageFormatType.fromRawValue(data.messageFormat),
        attachments = data.attachments ?: emptyList(),
        attachmentIds = data.attachmentIds,
        messageWithKindlyEntities = data.messageWithKindlyEntities,
        labelsTriggered = data.labelsTriggered ?: emptyList(),
        imageCarousel = convertedImageCarousel,
        imageCarouselSize = data.imageCarouselSize,
        urlTrigger = data.urlTrigger,
        videoSource = data.videoSource,
        thonImageAboveText = data.thonImageAboveText,
        buttons = toListButtonSDK(data.buttons ?: emptyList()),
        exchangeType = data.exchangeType,
        exchangeId = data.exchangeId,
        title = data.title,
        parentExchangeId = data.parentExchangeId,
        chatbubbleHideInputField = data.chatbubbleHideInputField,
        webhookUrl = data.webhookUrl,
        score = data.score,
        handler = data.handler,
        triggeredChatStart = data.triggeredChatStart,
        replyType = data.replyType,
        fromWebhook = data.fromWebhook,
        agentJoined = data.agentJoined,
        suggestions = data.suggestions ?: emptyList(),
        emailReferences = data.emailReferences,
        emailFrom = data.emailFrom,
        emailTo = data.emailTo,
        emailCc = data.emailCc,
        created = data.created,
        v = data.v,
        id = data.id,
        systemDialogMessageType = SystemDialogueMessageType.fromString(data.systemDialogMessageType),
        duringBusinessHours = data.duringBusinessHours,
        handoverRequestWhenTriggered = data.handoverRequestWhenTriggered,
        name = data.name,
        avatar = data.avatar,
        systemDialogueCategory = SystemDialogueCategoryType.fromString(data.systemDialogueCategory),
        form = data.form,
        messageReferences = data.messageReferences,
        eventMessage = data.eventMessage
    )
}

/**
 * Maps List<ButtonDataSDK> to List<ButtonSDK>
 */
public fun toListButtonSDK(list: List<ButtonDataSDK>): List<ButtonSDK> {
    // Copies the eleven button fields one to one, keeping list order, and an empty input gives an
    // empty list. The copy is written inline here instead of going through a per-item helper the
    // way toListButtonData does, so a new button field has to be added in both places.
    return list.map {
        ButtonSDK(
            id = it.id,
            buttonType = it.buttonType,
            languageCode = it.languageCode,
            label = it.label,
            value = it.value,
            index = it.index,
            createdAt = it.createdAt,
            updatedAt = it.updatedAt,
            isActive = it.isActive,
            hideOutsideBusinessHours = it.hideOutsideBusinessHours,
            context = it.context
        )
    }
}

/**
 * Maps MessageSDK to MessageData
 */
public fun MessageSDK.toMessageData(): MessageData {
    // The source type is MessageSDK, not the MessageDataSDK that toSDKMessage produces, so the two
    // functions are not strict inverses of each other.
    val data = this
    // List fields pass through as they are, without the empty-list defaults applied in
    // toSDKMessage. The typed fields are turned back into raw strings, and a null messageFormat,
    // message type or category yields a null string rather than a default.
    return MessageData(
        sessionId = data.sessionId,
        botId = data.botId,
        chatId = data.chatId,
        chatSource = data.chatSource,
        chatLanguageCode = data.chatLanguageCode,
        fromBot = data.fromBot,
        sender = data.sender,
        replyToId = data.replyToId,
        lastUserMessageId = data.lastUserMessageId,
        skillSubscriptionId = data.skillSubscriptionId,
        isFollowup = data.isFollowup,
        message = data.message,
        messageFormat = data.messageFormat?.toRawValue(),
        attachments = data.attachments,
        attachmentIds = data.attachmentIds,
        messageWithKindlyEntities = data.messageWithKindlyEntities,
        labelsTriggered = data.labelsTriggered,
        imageCarousel = data.imageCarousel?.toImageCarouselSDK(),
        imageCarouselSize = data.imageCarouselSize,
        urlTrigger = data.urlTrigger,
        videoSource = data.videoSource,
        thonImageAboveText = data.thonImageAboveText,
        buttons = toListButtonData(data.buttons),
        exchangeType = data.exchangeType,
        exchangeId = data.exchangeId,
        title = data.title,
        parentExchangeId = data.parentExchangeId,
        chatbubbleHideInputField = data.chatbubbleHideInputField,
        webhookUrl = data.webhookUrl,
        score = data.score,
        handler = data.handler,
        triggeredChatStart = data.triggeredChatStart,
        replyType = data.replyType,
        fromWebhook = data.fromWebhook,
        agentJoined = data.agentJoined,
        suggestions = data.suggestions,
        emailReferences = data.emailReferences,
        emailFrom = data.emailFrom,
        emailTo = data.emailTo,
        emailCc = data.emailCc,
        created = data.created,
        v = data.v,
        id = data.id,
        systemDialogMessageType = data.systemDialogMessageType?.rawValue,
        duringBusinessHours = data.duringBusinessHours,
        handoverRequestWhenTriggered = data.handoverRequestWhenTriggered,
        name = data.name,
        avatar = data.avatar,
        systemDialogueCategory = data.systemDialogueCategory?.rawValue,
        form = data.form,
        messageReferences = data.messageReferences,
        eventMessage = data.eventMessage
    )
}

/**
 * Maps List<ButtonSDK> to List<ButtonDataSDK>
 */
public fun toListButtonData(list: List<ButtonSDK>): List<ButtonDataSDK> {
    // Hands each item to toButtonData in order, so the result has the same length and order as the
    // input, and an empty list gives an empty list.
    return list.map { it.toButtonData() }
}

/**
 * Maps ButtonSDK to ButtonDataSDK
 */
public fun ButtonSDK.toButtonData(): ButtonDataSDK {
    // Copies the same eleven fields as toListButtonSDK in the opposite direction; when a field is
    // added to one type, both mappings need it.
    val item = this
    return ButtonDataSDK(
        id = item.id,
        buttonType = item.buttonType,
        languageCode = item.languageCode,
        label = item.label,
        value = item.value,
        index = item.index,
        createdAt = item.createdAt,
        updatedAt = item.updatedAt,
        isActive = item.isActive,
        hideOutsideBusinessHours = item.hideOutsideBusinessHours,
        context = item.context
    )
}

/**
 * Converts List<ImageItem> to List<ImageCarouselSDK>
 */
private fun List<ImageItem>.toImageCarouselSDK(): List<ImageCarouselSDK> {
    // Only toMessageData uses this. Each ImageItem keeps all eight of its fields, and its nested
    // buttons value is passed on without being converted item by item.
    return this.map { imageItem ->
        ImageCarouselSDK(
            id = imageItem.id,
            imageUrl = imageItem.imageUrl,
            title = imageItem.title,
            description = imageItem.description,
            altText = imageItem.altText,
            newTab = imageItem.newTab,
            linkUrl = imageItem.linkUrl,
            buttons = imageItem.buttons
        )
    }
}

/**
 * Converts List<ImageCarouselSDK> to List<ImageItem>
 */
private fun List<ImageCarouselSDK>.toImageCarousel(): List<ImageItem> {
    // Only toSDKMessage uses this. It mirrors toImageCarouselSDK field for field, and nested
    // buttons are again passed on unconverted.
    return this.map { imageItem ->
        ImageItem(
            id = imageItem.id,
            imageUrl = imageItem.imageUrl,
            title = imageItem.title,
            description = imageItem.description,
            altText = imageItem.altText,
            newTab = imageItem.newTab,
            linkUrl = imageItem.linkUrl,
            buttons = imageItem.buttons
        )
    }
}

/**
 * Maps ConnectionResponse to ConnectiondData
 */
public fun toInitialData(connectionResponse: ConnectionResponse): ConnectiondData {
    // Only these eight fields are carried from the response into ConnectiondData, each copied
    // unchanged, with no parsing or defaulting of null values.
    return ConnectiondData(
        chatId = connectionResponse.chatId,
        created = connectionResponse.created,
        token = connectionResponse.token,
        botName = connectionResponse.botName,
        botAvatar = connectionResponse.botAvatar,
        botTypingDuration = connectionResponse.botTypingDuration,
        botTypingIndicator = connectionResponse.botTypingIndicator,
        allGreetingsHideInput = connectionResponse.allGreetingsHideInput
    )
}
