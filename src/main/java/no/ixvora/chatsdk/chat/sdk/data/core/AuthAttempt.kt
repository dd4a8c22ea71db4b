package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * One observed outcome of an authentication attempt.
 */
data class AuthAttempt(
    val outcome: AuthOutcome,
    /** Optional HTTP status code of the response. */
    val statusCode: Int? = null,
    /**
     * Optional short error category.
     */
    val errorType: String? = null,
) {
    /**
     * Attribute map describing this attempt for the given action.
     *
     * Optional keys are only present when the matching field is set.
     */
    fun toLabels(action: String): Map<String, String> = buildMap {
        // buildMap keeps insertion order, so the fixed keys always come first and the optional
        // keys last.
        put("action", action)
        put("status", outcome.status)
        put("reason", outcome.reason)
        put("authenticated", outcome.authenticated.toString())
        // The same on every outcome, including NO_PROVIDER, where no token was used.
        put("auth_type", "token")
        statusCode?.let { put("status_code", it.toString()) }
        errorType?.let { put("error_type", it) }
    }
}
