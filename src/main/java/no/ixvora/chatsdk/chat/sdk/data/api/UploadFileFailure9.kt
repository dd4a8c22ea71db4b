/*
 * Forwards each received throwable, untouched, to the reject callback given at construction.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class UploadFileFailure9(
    private val reject: (Throwable) -> Unit,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        reject(throwable)
    }
}
