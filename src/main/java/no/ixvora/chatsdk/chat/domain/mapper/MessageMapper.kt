/*
 * Converts chat data between the domain models and the SDK entities, and splits a SettingsResponse
 * into domain objects for settings, style and language text. Messages map both ways.
 * MessageDataSDK to MessageChat also works out two display flags, and MessageChat to MessageSDK
 * copies fields and converts buttons. toSettings, toStyle and toLanguages each read one section of
 * the same response independently, so they can be called in any order. Missing settings and style
 * sections or fields get fixed defaults, while missing text entries stay null. The only shared
 * state is the log tag, and toLanguages and toTextPlaceholder write verbose log lines through
 * Logger.
 */
package no.ixvora.chatsdk.chat.domain.mapper

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.domain.entites.LanguagesData
import no.ixvora.chatsdk.chat.domain.entites.SettingLanguage
import no.ixvora.chatsdk.chat.domain.entites.Settings
import no.ixvora.chatsdk.chat.domain.entites.StyleConfigs
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.LanguagesDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SupportedLanguageDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TextPlaceholderSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.ButtonSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

/**
 * Tag passed to every Logger call in these mappers, so their verbose lines can be filtered
 * together.
 */
private const val TAG = "MessageMapper"

/**
 * Copies each MessageChat field one to one, and only buttons need converting, through toButtonSDK.
 * The flags that toMessageChat works out, hideFeedbackIcon and isMediaMessage, are not passed
 * here, so they do not survive a round trip through MessageSDK.
 */
fun MessageChat.toMessageSDK() =
    MessageSDK(
        systemDialogMessageType = systemDialogMessageType,
        sessionId = sessionId,
        botId = botId,
        chatId = chatId,
        chatSource = chatSource,
        chatLanguageCode = chatLanguageCode,
        fromBot = fromBot,
        sender = sender,
        replyToId = replyToId,
        lastUserMessageId = lastUserMessageId,
        skillSubscriptionId = skillSubscriptionId,
        isFollowup = isFollowup,
        message = message,
        messageFormat = messageFormat,
        attachments = attachments,
        attachmentIds = attachmentIds,
        messageWithKindlyEntities = messageWithKindlyEntities,
        labelsTriggered = labelsTriggered,
        imageCarousel = imageCarousel,
        imageCarouselSize = imageCarouselSize,
        urlTrigger = urlTrigger,
        videoSource = videoSource,
        thonImageAboveText = thonImageAboveText,
        buttons = buttons.map { it.toButtonSDK() },
        exchangeType = exchangeType,
        exchangeId = exchangeId,
        title = title,
        parentExchangeId = parentExchangeId,
        chatbubbleHideInputField = chatbubbleHideInputField,
        webhookUrl = webhookUrl,
        score = score,
        handler = handler,
        triggeredChatStart = triggeredChatStart,
        replyType = replyType,
        fromWebhook = fromWebhook,
        agentJoined = agentJoined,
        suggestions = suggestions,
        emailReferences = emailReferences,
        emailFrom = emailFrom,
        emailTo = emailTo,
        emailCc = emailCc,
        created = created,
        v = v,
        id = id,
        duringBusinessHours = duringBusinessHours,
        handoverRequestWhenTriggered = handoverRequestWhenTriggered,
        name = name,
        avatar = avatar,
        systemDialogueCategory = systemDialogueCategory,
        form = form,
        messageReferences = messageReferences,
        eventMessage = eventMessage
    )

/**
 * Builds a MessageChat from an SDK message with the same fields as toMessageSDK, plus two flags
 * computed from the message itself rather than read from it.
 */
fun MessageDataSDK.toMessageChat(): MessageChat {
    // Media means attachments with no image carousel. For example, two attachments and a null or
    // empty carousel give true, two attachments and a non-empty carousel give false, and no
    // attachments give false whatever the carousel holds.
    val hasAttachments = attachments.isNotEmpty() && (imageCarousel.isNullOrEmpty())
    // hideFeedbackIcon compares fromBot with false instead of negating it, so the icon is hidden
    // only when fromBot is exactly false; if the type allows null, a null fromBot leaves the icon
    // shown.
    return MessageChat(
        systemDialogMessageType = systemDialogMessageType,
        sessionId = sessionId,
        botId = botId,
        chatId = chatId,
        chatSource = chatSource,
        chatLanguageCode = chatLanguageCode,
        sender = sender,
        fromBot = fromBot,
        replyToId = replyToId,
        lastUserMessageId = lastUserMessageId,
        skillSubscriptionId = skillSubscriptionId,
        isFollowup = isFollowup,
        message = message,
        messageFormat = messageFormat,
        attachments = attachments,
        attachmentIds = attachmentIds,
        messageWithKindlyEntities = messageWithKindlyEntities,
        labelsTriggered = labelsTriggered,
        imageCarouselSize = imageCarouselSize,
        imageCarousel = imageCarousel,
        urlTrigger = urlTrigger,
        videoSource = videoSource,
        thonImageAboveText = thonImageAboveText,
        buttons = toButtonChat(buttons),
        exchangeType = exchangeType,
        exchangeId = exchangeId,
        title = title,
        parentExchangeId = parentExchangeId,
        chatbubbleHideInputField = chatbubbleHideInputField,
        webhookUrl = webhookUrl,
        score = score,
        handler = handler,
        triggeredChatStart = triggeredChatStart,
        replyType = replyType,
        fromWebhook = fromWebhook,
        agentJoined = agentJoined,
        suggestions = suggestions,
        emailReferences = emailReferences,
        emailFrom = emailFrom,
        emailTo = emailTo,
        emailCc = emailCc,
        created = created,
        v = v,
        id = id,
        hideFeedbackIcon = fromBot == false,
        isMediaMessage = hasAttachments,
        duringBusinessHours = duringBusinessHours,
        handoverRequestWhenTriggered = handoverRequestWhenTriggered,
        name = name,
        avatar = avatar,
        systemDialogueCategory = systemDialogueCategory,
        form = form,
        messageReferences = messageReferences,
        eventMessage = eventMessage
    )
}

/**
 * Plain function rather than an extension, called by toMessageChat; it keeps list order and turns
 * an empty list into an empty list.
 */
fun toButtonChat(list: List<ButtonSDK>): List<ButtonChat> = list.map {
    ButtonChat(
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

/**
 * Inverse of toButtonChat over the same eleven fields, so a button converted one way and back
 * keeps every value.
 */
fun ButtonChat.toButtonSDK() = ButtonSDK(
    id = id,
    buttonType = buttonType,
    languageCode = languageCode,
    label = label,
    value = value,
    index = index,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isActive = isActive,
    hideOutsideBusinessHours = hideOutsideBusinessHours,
    context = context
)

/**
 * Never returns null, and a response without a settings section gives a Settings of zeros, empty
 * strings, empty lists and false. The same defaults are written twice, per field and in the
 * fallback object, so a changed default must be edited in both places.
 */
fun SettingsResponse.toSettings(): Settings {
    // Inside run the settings section is the receiver, so bare names read its fields, not the
    // response's.
    val settingsData = this.settings?.run {
        // supportedLanguages wins whenever it is non-null, even when empty, and languages is read
        // only if it is null. For example, supportedLanguages = [] and languages = [en, nb] give
        // an empty list, and both null give an empty list too. The overload of toLanguagesSettings
        // is chosen by element type.
        val supportedLanguages = supportedLanguages?.map {
            it.toLanguagesSettings()
        } ?: languages?.map {
            it.toLanguagesSettings()
        } ?: emptyList()
        // Each null field becomes a neutral value, so a server that sends 0, "" or false cannot be
        // told apart from one that leaves the field out.
        Settings(
            id = id ?: 0,
            name = name ?: "",
            languages = supportedLanguages,
            avatar = avatar ?: "",
            bubbleSize = bubbleSize ?: "",
            useBubbleOutline = useBubbleOutline ?: false,
            typingIndicator = typingIndicator ?: false,
            typingDuration = typingDuration ?: 0,
            disabledTransports = disabledTransports ?: emptyList(),
            userIdleTimeoutSeconds = userIdleTimeoutSeconds ?: 0,
            updatedAt = updatedAt ?: "",
            showTakeoverQueue = showTakeoverQueue ?: false,
            noFeedbackAfterHandover = noFeedbackAfterHandover ?: false,
            handoverMode = handoverMode ?: "",
            chatbubbleHeartbeatEnabled = this.chatbubbleHeartbeatEnabled ?: false,
            chatbubbleHeartbeatTtlS = this.chatbubbleHeartbeatTtlS ?: 0,
            textRightToLeft = this.textRightToLeft ?: false
        )
    } ?: Settings(
        id = 0,
        name = "",
        languages = emptyList(),
        avatar = "",
        bubbleSize = "",
        useBubbleOutline = false,
        typingIndicator = false,
        typingDuration = 0,
        disabledTransports = emptyList(),
        userIdleTimeoutSeconds = 0,
        updatedAt = "",
        showTakeoverQueue = false,
        noFeedbackAfterHandover = false,
        handoverMode = "",
        chatbubbleHeartbeatEnabled = false,
        chatbubbleHeartbeatTtlS = 0,
        textRightToLeft = false
    )

    return settingsData
}

/**
 * Same pattern for style: a missing style section and each missing color fall back to the same hex
 * values. Bot and input areas default to white backgrounds with black text, and the user bubble
 * defaults to black with white text. As in toSettings, the defaults appear twice and must be
 * changed together.
 */
fun SettingsResponse.toStyle(): StyleConfigs {
    val updatedStyleConfigs = this.style?.run {
        StyleConfigs(
            colorButtonOutline = colorButtonOutline ?: "#000000",
            colorChatLogElements = colorChatLogElements ?: "#000000",
            colorButtonBackground = colorButtonBackground ?: "#000000",
            colorBubbleButtonBackground = colorBubbleButtonBackground ?: "#000000",
            colorButtonText = colorButtonText ?: "#000000",
            colorBackground = colorBackground ?: "#FFFFFF",
            colorHeaderBackground = colorHeaderBackground ?: "#000000",
            colorInputBackground = colorInputBackground ?: "#FFFFFF",
            colorInputText = colorInputText ?: "#000000",
            colorUserMessageBackground = colorUserMessageBackground ?: "#000000",
            colorUserMessageTextColor = colorUserMessageTextColor ?: "#FFFFFF",
            colorHeaderText = colorHeaderText ?: "#FFFFFF",
            colorBotMessageBackground = colorBotMessageBackground ?: "#FFFFFF",
            colorBotMessageTextColor = colorBotMessageTextColor ?: "#000000"
        )
    } ?: StyleConfigs(
        colorButtonOutline = "#000000",
        colorChatLogElements = "#000000",
        colorButtonBackground = "#000000",
        colorBubbleButtonBackground = "#000000",
        colorButtonText = "#000000",
        colorBackground = "#FFFFFF",
        colorHeaderBackground = "#000000",
        colorInputBackground = "#FFFFFF",
        colorInputText = "#000000",
        colorUserMessageBackground = "#000000",
        colorUserMessageTextColor = "#FFFFFF",
        colorHeaderText = "#FFFFFF",
        colorBotMessageBackground = "#FFFFFF",
        colorBotMessageTextColor = "#000000"
    )

    return updatedStyleConfigs
}

/**
 * Builds the localized text entries. Unlike settings and style, absent entries stay null, and a
 * missing text section gives a LanguagesData where every entry is null.
 */
fun SettingsResponse.toLanguages(): LanguagesData {
    // run makes the text section the receiver, so the maintenance alert entries, which belong to
    // the response itself, are reached through this@toLanguages.
    val textResources = this.text?.run {
        // Log the languages reported by the server for settings and cancel buttons
        val chatSettingsLangs = this.chatSettings?.availableLanguages ?: emptySet()
        // These language sets feed only the log lines below and have no effect on the returned
        // data.
        val cancelChatButtonLangs = this.cancelChatButton?.availableLanguages ?: emptySet()
        val cancelButtonLangs = this.cancelButton?.availableLanguages ?: emptySet()
        // Combines both cancel button language collections just for the single log line that
        // follows.
        val allCancelLangs = cancelChatButtonLangs + cancelButtonLangs

        // Verbose diagnostics only; how much of this reaches output depends on Logger's level
        // handling.
        Logger.log(LogLevelEnum.VERBOSE, TAG, "settings languages available: chatSettings=${chatSettingsLangs.size} languages: ${chatSettingsLangs}")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "cancel button languages available: $allCancelLangs")

        // Only logs when lt appears in either source; the mapping itself treats every language the
        // same way.
        if (chatSettingsLangs.contains("lt") || allCancelLangs.contains("lt")) {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "Lithuanian (lt) translations found in server response")
        }

        // chatSettings takes the response's chatSettings whole when it is present and ignores settingsButton;
        // the two objects are never merged.
        LanguagesData(
            placeholder = placeholder?.toTextPlaceholder(),
            changeLanguageButton = changeLanguageButton?.toTextPlaceholder(),
            startOverButton = startOverButton?.toTextPlaceholder(),
            downloadButton = downloadButton?.toTextPlaceholder(),
            downloadFormatText = downloadFormatText?.toTextPlaceholder(),
            deleteButton = deleteButton?.toTextPlaceholder(),
            deleteText = deleteText?.toTextPlaceholder(),
            changeLanguageText = changeLanguageText?.toTextPlaceholder(),
            cancelChatText = cancelChatText?.toTextPlaceholder(),
            cancelChatButton = cancelChatButton?.toTextPlaceholder(),
            cancelButton = cancelButton?.toTextPlaceholder(),
            confirmActionButton = confirmActionButton?.toTextPlaceholder(),
            chatSettings = (chatSettings ?: settingsButton)?.toTextPlaceholder(),
            linkText = this@toLanguages.maintenanceAlert?.linkText?.toTextPlaceholder(),
            linkLocation = this@toLanguages.maintenanceAlert?.linkLocation?.toTextPlaceholder(),
            textContent = this@toLanguages.maintenanceAlert?.textContent?.toTextPlaceholder(),
            handoverQueueText = handoverQueueText?.toTextPlaceholder(),
            handoverQueueLink = handoverQueueLink?.toTextPlaceholder(),
            takeoverQueueText = takeoverQueueText?.toTextPlaceholder(),
            takeoverQueueLink = takeoverQueueLink?.toTextPlaceholder(),
            leaveQueueText = leaveQueueText?.toTextPlaceholder(),
            leaveQueueLink = leaveQueueLink?.toTextPlaceholder(),
            chattingWithAgentText = chattingWithAgentText?.toTextPlaceholder(),
            userEndHandoverButtonText = userEndHandoverButtonText?.toTextPlaceholder(),
            userEndHandoverModalTitleText = userEndHandoverModalTitleText?.toTextPlaceholder(),
            userEndHandoverModalDescriptionText = userEndHandoverModalDescriptionText?.toTextPlaceholder(),
            agentJoinedText = agentJoinedText?.toTextPlaceholder(),
            agentLeftText = agentLeftText?.toTextPlaceholder(),
            queuePositionText = queuePositionText?.toTextPlaceholder(),
            estimatedTimeText = estimatedTimeText?.toTextPlaceholder()
        )
    } ?: LanguagesData(
        placeholder = null,
        changeLanguageButton = null,
        startOverButton = null,
        downloadButton = null,
        downloadFormatText = null,
        deleteButton = null,
        deleteText = null,
        changeLanguageText = null,
        cancelChatText = null,
        cancelChatButton = null,
        cancelButton = null,
        confirmActionButton = null,
        chatSettings = null,
        linkText = null,
        linkLocation = null,
        textContent = null,
        handoverQueueText = null,
        handoverQueueLink = null,
        takeoverQueueText = null,
        takeoverQueueLink = null,
        leaveQueueText = null,
        leaveQueueLink = null,
        chattingWithAgentText = null,
        userEndHandoverButtonText = null,
        userEndHandoverModalTitleText = null,
        userEndHandoverModalDescriptionText = null,
        agentJoinedText = null,
        agentLeftText = null,
        queuePositionText = null,
        estimatedTimeText = null
    )

    return textResources
}

/**
 * Convert TextPlaceholderSDK to Map<String, String> with all available languages from the API response.
 */
fun TextPlaceholderSDK.toTextPlaceholder(): Map<String, String> {
    // Keys come only from availableLanguages and values from the placeholder's indexed lookup,
    // with "" for a listed language that has no text. For example, availableLanguages {nb, lt}
    // with only nb set to "Hei" gives {nb: "Hei", lt: "", en: ""}.
    val translations = mutableMapOf<String, String>()

    // Copy all available languages from the API response
    availableLanguages.forEach { lang ->
        translations[lang] = this[lang] ?: ""
    }

    // Always ensure an English entry is present
    if (!translations.containsKey("en")) {
        // Added only when absent, so a real English text from the response is never overwritten;
        // the added value is empty, so callers cannot count on en holding text.
        translations["en"] = ""
    }

    // The size must be above 1 because en alone is always there; a response listing only en, or
    // nothing, gives size 1 and no log line.
    if (translations.size > 1) {
        Logger.log(LogLevelEnum.VERBOSE, TAG, "dynamic TextPlaceholder: Loaded ${translations.size} languages: ${translations.keys}")
    }

    return translations
}

/**
 * Maps the older language shape, whose fields already line up with SettingLanguage one to one.
 */
fun LanguagesDataSDK.toLanguagesSettings(): SettingLanguage {
    return SettingLanguage(
        code = this.code,
        name = this.name,
        active = this.active
    )
}

/**
 * Uses the local name and falls back to the English name only when nameLocal is null; an empty
 * local name is kept as it is.
 */
fun SupportedLanguageDataSDK.toLanguagesSettings(): SettingLanguage {
    return SettingLanguage(
        code = this.code,
        name = this.nameLocal ?: this.nameEnglish,
        active = this.isActive
    )
}
