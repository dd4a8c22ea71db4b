/*
 * Fetches bot settings for a bot key, passing wrapResult's failure to reject and the returned
 * settings object to resolve, with no status or body checks here.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

internal suspend fun NetworkCalls.fetchSettingsRequest(botKey: String, resolve: (settings: SettingsResponse) -> Unit, reject: (Throwable) -> Unit) {
    wrapResult {
        FetchSettingsResult(this, botKey)()
    }
        .onFailure(reject)
        .onSuccess { settings ->
            resolve(settings)
        }
}
