/*
 * Success callback that ignores its `Unit` argument and calls `resolve` with the list response it
 * was built with.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal class NetworkCallsUploadFilesResolve(
    private val resolve: (ListAttachmentResponse) -> Unit,
    private val listResponse: ListAttachmentResponse
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        resolve(listResponse)
    }
}
