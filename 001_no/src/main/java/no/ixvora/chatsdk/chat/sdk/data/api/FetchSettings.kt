package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

internal class FetchSettings(val calls: NetworkCalls, val botKey: String, val resolve:(settings: SettingsResponse) -> Unit, val reject: (Throwable) -> Unit) :
    NetworkCallsUseCase() {
    suspend fun CoroutineScope.run() {
        // Any successful result goes straight to resolve, with no status or null-body check here.
        wrapResult {
            FetchSettingsResult(calls, botKey)()
        }
            .onFailure(reject)
            .onSuccess { settings ->
                resolve(settings)
            }
    }
}
