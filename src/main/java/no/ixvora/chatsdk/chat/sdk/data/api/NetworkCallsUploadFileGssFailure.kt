/*
 * Failure handler for the byte upload that passes the error unchanged to `reject`.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class NetworkCallsUploadFileGssFailure(
    private val reject: (Throwable) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        reject(it)
    }
}
