/*
 * Failure handler for the first upload that forwards the error unchanged to `reject`.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class NetworkCallsUploadFileKindlyFailure(
    private val reject: (Throwable) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        reject(it)
    }
}
