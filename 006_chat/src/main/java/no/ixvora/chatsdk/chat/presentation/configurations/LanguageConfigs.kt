/*
 * Holds the chat UI's localized strings for one active language code. initLanguageResource must
 * run first. It stores the code and fills languageMap with that code's entry from each
 * LanguagesData field. The getLanguage overloads read that map and fall back to null, to a given
 * string or to an Android string resource. getLocaleString reads the same code from the locales in
 * LifecycleVars.settingsResponse, and handoverHeaderTitle combines both sources.
 */
package no.ixvora.chatsdk.chat.presentation.configurations

import android.content.Context

import androidx.annotation.StringRes

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.HandoverHeaderTitle
import no.ixvora.chatsdk.chat.domain.entites.LanguagesData
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

/**
 * A single shared instance; each initLanguageResource call replaces both fields, and every lookup
 * reads them.
 */
internal object LanguageConfigs {
    /**
     * After init every listed key is present, so a null value means no text exists for the active
     * code; before init the map is empty, so every lookup returns null.
     */
    internal var languageMap: Map<ItemLanguage, String?> = mapOf()
    internal var activeLanguageCode: String? = null

    fun getLanguage(item: ItemLanguage): String? {
        return languageMap[item]
    }

    fun getLanguage(item: ItemLanguage, defaultValue: String): String {
        return languageMap[item] ?: defaultValue
    }

    /**
     * Only a null value triggers the resource read, so a configured empty string is returned
     * unchanged.
     */
    fun getLanguage(context: Context, item: ItemLanguage, @StringRes defaultResId: Int): String {
        return languageMap[item] ?: context.getString(defaultResId)
    }

    /**
     * Walks the code, settings, locales and key in order and returns null at the first missing
     * step. A blank value such as "  " also becomes null so callers reach their own fallbacks,
     * unlike getLanguage, which returns blank text as is.
     */
    fun getLocaleString(key: String): String? {
        val code = activeLanguageCode ?: return null
        val settings = LifecycleVars.settingsResponse ?: return null
        val locales = settings.locales ?: return null
        val localeMap = locales[code] ?: return null
        val value = localeMap[key] ?: return null
        return if (value.isBlank()) null else value
    }

    /** Resolves the handover header title from locale strings, configured text or the default resource. */
    fun handoverHeaderTitle(context: Context, agentName: String?): String {
        // Both locale lookups, the configured text and the fallback resource string are all read
        // before resolve chooses among them using agentName.
        return HandoverHeaderTitle.resolve(
            agentName = agentName,
            withNameTemplate = getLocaleString("handover.chatting_with_agent"),
            withUnknownText = getLocaleString("handover.chatting_with_unknown_agent"),
            prefixText = getLanguage(ItemLanguage.ChattingWithAgentText),
            fallback = context.getString(R.string.chattin_with_a_human)
        )
    }

    /**
     * A null code or null languages leaves every value null, and a code missing from one field's
     * map nulls only that item; activeLanguageCode is still updated, so getLocaleString follows
     * the new code.
     */
    fun initLanguageResource(code: String?, languages: LanguagesData?) {
        activeLanguageCode = code
        languageMap = mapOf(
            ItemLanguage.Placeholder to languages?.placeholder?.get(code),
            ItemLanguage.ChangeLanguageButton to languages?.changeLanguageButton?.get(code),
            ItemLanguage.StartOverButton to languages?.startOverButton?.get(code),
            ItemLanguage.DownloadButton to languages?.downloadButton?.get(code),
            ItemLanguage.DownloadFormatText to languages?.downloadFormatText?.get(code),
            ItemLanguage.DeleteButton to languages?.deleteButton?.get(code),
            ItemLanguage.DeleteText to languages?.deleteText?.get(code),
            ItemLanguage.ChangeLanguageText to languages?.changeLanguageText?.get(code),
            ItemLanguage.CancelChatText to languages?.cancelChatText?.get(code),
            ItemLanguage.CancelChatButton to languages?.cancelChatButton?.get(code),
            ItemLanguage.CancelButton to languages?.cancelButton?.get(code),
            ItemLanguage.ConfirmActionButton to languages?.confirmActionButton?.get(code),
            ItemLanguage.ChatSettings to languages?.chatSettings?.get(code),
            ItemLanguage.LinkText to languages?.linkText?.get(code),
            ItemLanguage.LinkLocation to languages?.linkLocation?.get(code),
            ItemLanguage.TextContent to languages?.textContent?.get(code),
            ItemLanguage.HandoverQueueText to languages?.handoverQueueText?.get(code),
            ItemLanguage.HandoverQueueLink to languages?.handoverQueueLink?.get(code),
            ItemLanguage.TakeoverQueueText to languages?.takeoverQueueText?.get(code),
            ItemLanguage.TakeoverQueueLink to languages?.takeoverQueueLink?.get(code),
            ItemLanguage.LeaveQueueText to languages?.leaveQueueText?.get(code),
            ItemLanguage.LeaveQueueLink to languages?.leaveQueueLink?.get(code),
            ItemLanguage.ChattingWithAgentText to languages?.chattingWithAgentText?.get(code),
            ItemLanguage.UserEndHandoverButtonText to languages?.userEndHandoverButtonText?.get(code),
            ItemLanguage.UserEndHandoverModalTitleText to languages?.userEndHandoverModalTitleText?.get(code),
            ItemLanguage.UserEndHandoverModalDescriptionText to languages?.userEndHandoverModalDescriptionText?.get(
                code
            ),
            ItemLanguage.AgentJoinedText to languages?.agentJoinedText?.get(code),
            ItemLanguage.AgentLeftText to languages?.agentLeftText?.get(code),
            ItemLanguage.QueuePositionText to languages?.queuePositionText?.get(code),
            ItemLanguage.EstimatedTimeText to languages?.estimatedTimeText?.get(code)
        )
    }
}
