package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceRequestModel
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceResponseModel

/**
 * Send push notification token to server.
 * 
 * @param token Push notification token
 * @param resolve Callback with the response model
 * @param reject Callback for errors
 */
internal suspend fun NetworkCalls.setNotificationtoken(
    token: String,
    resolve: (NotificationServiceResponseModel) -> Unit,
    reject: (Throwable) -> Unit
) {
    // A failed request goes to reject, and the response goes to resolve unchanged.
    wrapResult {
        // Sends both the bot key and the session's chat bubble token. The body also carries the
        // host app's package name and the production flag.
        httpClient.request(
            endpoint = Endpoint.notificationServices,
            headers = listOf(
                HTTPHeader.kindlyBotKey(config.botKey),
                HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)
            ),
            body = NotificationServiceRequestModel(
                token = token,
                packageName = session.application.packageName,
                isProduction = config.isProduction
            )
        )
    }.onSuccess { response ->
        resolve(response)
    }.onFailure { error ->
        reject(error)
    }
}
