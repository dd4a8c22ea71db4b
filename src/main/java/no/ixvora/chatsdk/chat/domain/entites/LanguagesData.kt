/*
 * Holds the chat interface's display texts as one nullable string-to-string map per element, with
 * the live chat queue, handover and agent texts after the general controls. The class has no logic
 * beyond what a data class generates.
 */
package no.ixvora.chatsdk.chat.domain.entites

/**
 * All thirty properties are nullable and have no defaults, so a constructor call must pass every
 * value, even if only as null. Code reading a text must treat a null map and a missing key as
 * absent. The generated equals and copy work through each map's own equality.
 */
data class LanguagesData(
    val placeholder: Map<String, String>?,
    val changeLanguageButton: Map<String, String>?,
    val startOverButton: Map<String, String>?,
    val downloadButton: Map<String, String>?,
    val downloadFormatText: Map<String, String>?,
    val deleteButton: Map<String, String>?,
    val deleteText: Map<String, String>?,
    val changeLanguageText: Map<String, String>?,
    val cancelChatText: Map<String, String>?,
    val cancelChatButton: Map<String, String>?,
    val cancelButton: Map<String, String>?,
    val confirmActionButton: Map<String, String>?,
    val chatSettings: Map<String, String>?,
    val linkText: Map<String, String>?,
    val linkLocation: Map<String, String>?,
    val textContent: Map<String, String>?,
    // Livechat translations
    val handoverQueueText: Map<String, String>?,
    val handoverQueueLink: Map<String, String>?,
    val takeoverQueueText: Map<String, String>?,
    val takeoverQueueLink: Map<String, String>?,
    val leaveQueueText: Map<String, String>?,
    val leaveQueueLink: Map<String, String>?,
    val chattingWithAgentText: Map<String, String>?,
    val userEndHandoverButtonText: Map<String, String>?,
    val userEndHandoverModalTitleText: Map<String, String>?,
    val userEndHandoverModalDescriptionText: Map<String, String>?,
    val agentJoinedText: Map<String, String>?,
    val agentLeftText: Map<String, String>?,
    val queuePositionText: Map<String, String>?,
    val estimatedTimeText: Map<String, String>?,
)
