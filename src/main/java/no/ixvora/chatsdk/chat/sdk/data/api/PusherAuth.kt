/*
 * Requests an auth string for Pusher from the backend using the session token, and passes the auth
 * field of the response body to resolve. Errors are split the same way as in the upload notices: a
 * null body, an HTTP error tagged with its status, or a captured failure passed straight to
 * reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.PusherAuthRequestDTO

internal suspend fun NetworkCalls.pusherAuthRequest(request: PusherAuthRequestDTO, reject: (Throwable) -> Unit, resolve: (String) -> Unit) =
    wrapResult {
        api.pusherAuth(
            token = session.kindlyToken,
            request
        )

    }.onSuccess {
        if (it.isSuccessful) {
            val body = it.body()
            if (body != null) {
                resolve.invoke(body.auth)
            } else {
                val error = Exception("Response body is null")
                SentryHelper.reportError(
                    error,
                    tags = mapOf("error_type" to "null_body")
                )
                reject(error)
            }
        } else {
            val code = it.code().toString()
            val error = Exception("${it.errorBody()?.string()}")
            SentryHelper.reportError(
                error,
                tags = mapOf(
                    "status_code" to code,
                    "error_type" to "http_error"
                )
            )
            reject(error)
        }
    }.onFailure {
        // Failures captured by wrapResult go to reject without a Sentry report from this function.
        reject(it)
    }
