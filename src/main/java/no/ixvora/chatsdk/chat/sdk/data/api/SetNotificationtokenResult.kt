/*
 * Builds the token-registration request from the shared NetworkCalls state (bot key, session
 * token, production flag) and sends it through the API client, returning the raw Retrofit Response
 * so the caller decides what counts as success.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceRequestModel
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationServiceResponseModel
import retrofit2.Response

internal class SetNotificationtokenResult(
    private val calls: NetworkCalls,
    private val token: String
) {
    suspend fun invoke(): Response<NotificationServiceResponseModel> {
        return calls.api.saveFirebaseToken(
            calls.config.botKey,
            calls.session.kindlyToken,
            NotificationServiceRequestModel(
                notificationToken = token,
                isProduction = calls.config.isProduction
            )
        )
    }
}
