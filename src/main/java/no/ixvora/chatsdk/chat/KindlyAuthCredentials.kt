package no.ixvora.chatsdk.chat

/**
 * Authentication credentials returned by an authentication provider.
 */
data class KindlyAuthCredentials(
    val idToken: String? = null,
    val accessToken: String? = null,
    val issuer: String? = null,
    val expiresAt: Long? = null
) {
    /**
     * The appropriate primary bearer token for SDK usage.
     * - If idToken is present, return it (prefer idToken always)
     * - If accessToken is present, return it
     */
    val bearerToken: String?
        get() {
            // Blank tokens count as absent. For example, an empty idToken with accessToken "a"
            // yields "a", and two empty tokens yield null, so hasToken is false.
            return idToken?.takeIf { it.isNotEmpty() }
                ?: accessToken?.takeIf { it.isNotEmpty() }
        }

    /**
     * Check if credentials contain at least one token.
     */
    val hasToken: Boolean
        get() = bearerToken != null

    /**
     * The companion access token for dual-token scenarios.
     * - If both idToken and accessToken are present and different, returns the accessToken
     * - Otherwise returns null
     */
    val companionAccessToken: String?
        get() {
            if (idToken != null && accessToken != null && idToken.isNotEmpty() && accessToken.isNotEmpty()) {
                // Equal tokens count as one, so a single token used for both yields null.
                if (accessToken != idToken) {
                    return accessToken
                }
            }
            return null
        }
}
