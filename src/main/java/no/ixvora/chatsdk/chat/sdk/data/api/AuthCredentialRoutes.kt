/*
 * Returns true only for a non-null path ending with "/message" or "/trigger"; "chat/message"
 * passes, "messages" fails.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal object AuthCredentialRoutes {
    private val paths = listOf(
        "/message",
        "/trigger"
    )

    fun accepts(path: String?): Boolean {
        if (path == null) return false
        return paths.any { endpointPath ->
            path.endsWith(endpointPath)
        }
    }
}
