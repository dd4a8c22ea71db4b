package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Why an SDK request was (or was not) authenticated.
 */
enum class AuthOutcome(
    /** True when the request counts as authenticated. */
    val authenticated: Boolean,
    /** High-level bucket: success / failure / skipped. */
    val status: String,
    /** Stable reason string used as a label. */
    val reason: String,
) {
    /** A valid token was obtained and applied. */
    AUTHENTICATED(authenticated = true, status = "success", reason = "authenticated"),

    /** No token provider configured. */
    NO_PROVIDER(authenticated = false, status = "skipped", reason = "no_provider"),

    /** Provider was called but returned no token. */
    PROVIDER_RETURNED_EMPTY(authenticated = false, status = "failure", reason = "provider_returned_empty"),

    /** Provider was called but threw an exception. */
    PROVIDER_THREW(authenticated = false, status = "failure", reason = "provider_threw"),

    /** Provider did not return a token in time. */
    PROVIDER_TIMEOUT(authenticated = false, status = "failure", reason = "provider_timeout"),

    /** A token was obtained but had already expired. */
    EXPIRED_ON_ARRIVAL(authenticated = false, status = "failure", reason = "expired_on_arrival"),

    /** Request was attempted, but a non-2xx HTTP response came back. */
    REJECTED_BY_SERVER(authenticated = false, status = "failure", reason = "rejected_by_server"),

    /** Request was attempted, but a transport-level failure occurred. */
    NETWORK_ERROR(authenticated = false, status = "failure", reason = "network_error");

    /**
     * fromHttpStatus only ever gives AUTHENTICATED or REJECTED_BY_SERVER. The range is inclusive:
     * 200 and 299 count as authenticated, while 199, 300 or 304 are rejected, so redirects count
     * as rejections too. A transport failure has no status code, so NETWORK_ERROR and the provider
     * outcomes never come from here. AUTHENTICATED is the only entry with authenticated = true.
     */
    companion object {
        /** Maps a response HTTP status to the outcome: 2xx is authenticated, anything else rejected. */
        fun fromHttpStatus(code: Int): AuthOutcome = when (code) {
            in 200..299 -> AUTHENTICATED
            else -> REJECTED_BY_SERVER
        }
    }
}
