package no.ixvora.chatsdk.chat

/**
 * Parameters passed to [KindlyAuthTokenProvider.fetchToken] so the host app
 * knows which conversation a token is needed for and why.
 */
class AuthTokenRequest(
    /** The chat/conversation id the token is requested for. */
    val chatId: String,
    /** Why the SDK is asking for a token. */
    val reason: Reason,
) {
    /**
     * Lets a provider tell a first fetch apart from a refresh after expiry.
     */
    enum class Reason {
        /** Initial connect. */
        INITIAL_CONNECT,

        /** The token expired and a fresh one is needed. */
        EXPIRED,
    }
}
