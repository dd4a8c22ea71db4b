/*
 * Turns a Unit success signal into a resolve call with attachments captured at construction,
 * ignoring the Unit argument.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal class UploadFileSuccess2(
    private val resolve: (ListAttachmentResponse) -> Unit,
    private val attachments: ListAttachmentResponse,
) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        resolve(attachments)
    }
}
