/*
 * Registers the device's notification token with the backend and reports the outcome through
 * callbacks: resolve receives the parsed body of a successful response, and reject receives an
 * exception otherwise. SetNotificationtokenResult performs the request, while this function only
 * interprets its Response, logging null bodies and HTTP errors to SentryHelper before rejecting.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceResponseModel

internal suspend fun NetworkCalls.setNotificationtokenRequest(token: String, reject: (error: Throwable) -> Unit, resolve: (response: NotificationServiceResponseModel) -> Unit) {
    wrapResult {
        SetNotificationtokenResult(
            calls = this,
            token = token
        ).invoke()
    }
        .onSuccess {
            // A successful status with no body still counts as a failure, so resolve is only ever
            // called with a non-null body.
            if (it.isSuccessful) {
                // Resolve with the response body, not the Response wrapper
                it.body()?.let { responseBody ->
                    resolve(responseBody)
                } ?: run {
                    val exception = Exception("Response body is null")
                    SentryHelper.reportError(
                        throwable = exception,
                        extras = mapOf("error_type" to "null_body")
                    )
                    reject(exception)
                }
            } else {
                val exception = Exception(it.errorBody()?.string())
                SentryHelper.reportError(
                    throwable = exception,
                    extras = mapOf(
                        "status_code" to it.code().toString(),
                        "error_type" to "http_error"
                    )
                )
                reject(exception)
            }
        }
        .onFailure(reject)
}
