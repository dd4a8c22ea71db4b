package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.PusherAuthRequestDTO

/**
 * Requests Pusher channel authentication.
 * 
 * @param request Pusher auth request
 * @param resolve Callback with the authentication string
 * @param reject Callback for errors
 */
internal suspend fun NetworkCalls.pusherAuth(
    request: PusherAuthRequestDTO,
    resolve: (String) -> Unit,
    reject: (Throwable) -> Unit
) {
    // Only the response's auth string reaches resolve. Any failure from the call goes to reject
    // instead.
    wrapResult {
        pusherAuthResult(request)
    }.onSuccess { response ->
        resolve(response.auth)
    }.onFailure { error ->
        reject(error)
    }
}
