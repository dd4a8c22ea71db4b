/*
 * Keeps one shared map from ItemLanguage keys to display strings for a single language code.
 * initLanguageResource fills the map from LanguagesData, and each getLanguage overload reads from
 * it with a different fallback. Until initLanguageResource runs, the map is empty, so every lookup
 * returns null or its fallback. Each call rebuilds the map from scratch, so strings from an
 * earlier language code do not remain.
 */
package no.ixvora.chatsdk.chat.presentation.configurations

import android.content.Context
import androidx.annotation.StringRes
import no.ixvora.chatsdk.chat.domain.entites.LanguagesData

object LanguageConfigs {

    /**
     * Starts empty and is replaced as a whole map, never edited entry by entry. Being internal and
     * var, it can also be assigned directly from inside the module.
     */
    internal var languageMap: Map<ItemLanguage, String> = emptyMap()

    // Function to retrieve language from the map based on ItemLanguage
    fun getLanguage(item: ItemLanguage): String? {
        // Returns null both before initialisation and when the chosen code had no text for this
        // item.
        return languageMap[item]
    }

    fun getLanguage(item: ItemLanguage, default: String): String {
        // For example, if the loaded data has no Placeholder text for the code, the caller's
        // default string is returned.
        return languageMap[item] ?: default
    }

    fun getLanguage(context: Context, item: ItemLanguage, @StringRes defaultResId: Int): String {
        // The string resource is read only when the map gives no value. It resolves against the
        // configuration of the Context that is passed in.
        return languageMap[item] ?: context.getString(defaultResId)
    }

    // Missing translations are stored as null values
    @Suppress("UNCHECKED_CAST")
    fun initLanguageResource(code: String?, languages: LanguagesData?) {

        // Each lookup gives null when languages is null, when that field of LanguagesData is null,
        // or when the field has no entry for code. All of these cases are treated the same way
        // afterwards.
        val placeholder = languages?.placeholder?.get(code)
        val changeLanguageButton = languages?.changeLanguageButton?.get(code)
        val startOverButton = languages?.startOverButton?.get(code)
        val downloadButton = languages?.downloadButton?.get(code)
        val downloadFormatText = languages?.downloadFormatText?.get(code)
        val deleteButton = languages?.deleteButton?.get(code)
        val deleteText = languages?.deleteText?.get(code)
        val changeLanguageText = languages?.changeLanguageText?.get(code)
        val cancelChatText = languages?.cancelChatText?.get(code)
        val cancelChatButton = languages?.cancelChatButton?.get(code)
        val cancelButton = languages?.cancelButton?.get(code)
        val confirmActionButton = languages?.confirmActionButton?.get(code)
        val chatSettings = languages?.chatSettings?.get(code)
        val linkText = languages?.linkText?.get(code)
        val linkLocation = languages?.linkLocation?.get(code)
        val textContent = languages?.textContent?.get(code)
        val handoverQueueText = languages?.handoverQueueText?.get(code)
        val handoverQueueLink = languages?.handoverQueueLink?.get(code)
        val takeoverQueueText = languages?.takeoverQueueText?.get(code)
        val takeoverQueueLink = languages?.takeoverQueueLink?.get(code)
        val leaveQueueText = languages?.leaveQueueText?.get(code)
        val leaveQueueLink = languages?.leaveQueueLink?.get(code)
        val chattingWithAgentText = languages?.chattingWithAgentText?.get(code)
        val userEndHandoverButtonText = languages?.userEndHandoverButtonText?.get(code)
        val userEndHandoverModalTitleText = languages?.userEndHandoverModalTitleText?.get(code)
        val userEndHandoverModalDescriptionText = languages?.userEndHandoverModalDescriptionText?.get(code)
        val agentJoinedText = languages?.agentJoinedText?.get(code)
        val agentLeftText = languages?.agentLeftText?.get(code)
        val queuePositionText = languages?.queuePositionText?.get(code)
        val estimatedTimeText = languages?.estimatedTimeText?.get(code)

        // Every ItemLanguage key listed here is always present, even when its value is null. The
        // unchecked cast does not remove those nulls or check for them. Code that reads the map
        // must therefore treat a null value as a missing translation, which the `?:` fallbacks in
        // getLanguage already do. For example, if the "no" code has no placeholder entry,
        // Placeholder maps to null, and getLanguage(item, default) returns default.
        languageMap = mapOf(
            ItemLanguage.Placeholder to placeholder,
            ItemLanguage.ChangeLanguageButton to changeLanguageButton,
            ItemLanguage.StartOverButton to startOverButton,
            ItemLanguage.DownloadButton to downloadButton,
            ItemLanguage.DownloadFormatText to downloadFormatText,
            ItemLanguage.DeleteButton to deleteButton,
            ItemLanguage.DeleteText to deleteText,
            ItemLanguage.ChangeLanguageText to changeLanguageText,
            ItemLanguage.CancelChatText to cancelChatText,
            ItemLanguage.CancelChatButton to cancelChatButton,
            ItemLanguage.CancelButton to cancelButton,
            ItemLanguage.ConfirmActionButton to confirmActionButton,
            ItemLanguage.ChatSettings to chatSettings,
            ItemLanguage.LinkText to linkText,
            ItemLanguage.LinkLocation to linkLocation,
            ItemLanguage.TextContent to textContent,
            ItemLanguage.HandoverQueueText to handoverQueueText,
            ItemLanguage.HandoverQueueLink to handoverQueueLink,
            ItemLanguage.TakeoverQueueText to takeoverQueueText,
            ItemLanguage.TakeoverQueueLink to takeoverQueueLink,
            ItemLanguage.LeaveQueueText to leaveQueueText,
            ItemLanguage.LeaveQueueLink to leaveQueueLink,
            ItemLanguage.ChattingWithAgentText to chattingWithAgentText,
            ItemLanguage.UserEndHandoverButtonText to userEndHandoverButtonText,
            ItemLanguage.UserEndHandoverModalTitleText to userEndHandoverModalTitleText,
            ItemLanguage.UserEndHandoverModalDescriptionText to userEndHandoverModalDescriptionText,
            ItemLanguage.AgentJoinedText to agentJoinedText,
            ItemLanguage.AgentLeftText to agentLeftText,
            ItemLanguage.QueuePositionText to queuePositionText,
            ItemLanguage.EstimatedTimeText to estimatedTimeText,

            ) as Map<ItemLanguage, String>

    }
}
