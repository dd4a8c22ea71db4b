/*
 * Exception callback with an empty body, so download failures are silently dropped.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal object IgnoredDownloadError : (Exception) -> Unit {
    override fun invoke(it: Exception) {
    }
}
