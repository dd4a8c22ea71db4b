/*
 * Calls getLatestMessages with the session token and a preformatted since string, and returns the
 * raw Retrofit Response so callers can check its status.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.LatestMessageDTO
import retrofit2.Response

internal class LatestMessagesResult(val calls: NetworkCalls, val formattedDate: String) {
    suspend operator fun invoke(): Response<LatestMessageDTO> =
        calls.api.getLatestMessages(
            calls.session.kindlyToken,
            since = formattedDate
        )
}
