package no.ixvora.chatsdk.chat.common

/**
 * Builds locale-aware header text for live agent handover without concatenating
 * hardcoded English in the UI — templates come from host app locale strings.
 */
object HandoverHeaderTitle {

    const val AGENT_NAME_PLACEHOLDER = "{agentName}"

    const val LOCALE_KEY_WITH_AGENT = "handover.chatting_with_agent"
    const val LOCALE_KEY_UNKNOWN_AGENT = "handover.chatting_with_unknown_agent"

    /**
     * @param agentName Display name from session/socket; blank/null triggers unknown-agent copy.
     * @param templatedWithAgent Localized template containing [AGENT_NAME_PLACEHOLDER], e.g. "Chatting with {agentName}".
     * @param templatedUnknownAgent Localized line when no name is available.
     * @param legacyPrefix Optional older locale value "Chatting with" — used as prefix + name when modern keys are absent (migration).
     * @param localDefault Shown when nothing is localized and name is missing.
     */
    fun resolve(
        agentName: String?,
        templatedWithAgent: String?,
        templatedUnknownAgent: String?,
        legacyPrefix: String?,
        localDefault: String,
    ): String {
        // Whitespace-only names become null, so " " takes the unknown-agent path. The name is
        // trimmed before substitution.
        val name = agentName?.trim()?.takeIf { it.isNotEmpty() }
        // Blank templates count as absent but are not trimmed when used.
        val withAgentTpl = templatedWithAgent?.takeIf { it.isNotBlank() }
        val unknownTpl = templatedUnknownAgent?.takeIf { it.isNotBlank() }

        when {
            // A template without the placeholder is returned unchanged.
            name != null && withAgentTpl != null ->
                return withAgentTpl.replace(AGENT_NAME_PLACEHOLDER, name)
            // When a name is present but there is no with-agent template, unknownTpl is never used
            // and the legacy path is tried.
            name == null && unknownTpl != null ->
                return unknownTpl
        }

        // The legacy prefix is used only when a name is present.
        val legacy = legacyPrefix?.takeIf { it.isNotBlank() }
        when {
            name != null && legacy != null ->
                return when {
                    // If legacy is "Chatting with" and the name is "Sam", the result is "Chatting
                    // with Sam".
                    legacy.contains(AGENT_NAME_PLACEHOLDER) ->
                        legacy.replace(AGENT_NAME_PLACEHOLDER, name)
                    else ->
                        "$legacy $name"
                }
        }

        // Reached when there is no name and no unknown-agent template, or a name but neither the
        // modern nor the legacy template.
        return localDefault
    }
}
