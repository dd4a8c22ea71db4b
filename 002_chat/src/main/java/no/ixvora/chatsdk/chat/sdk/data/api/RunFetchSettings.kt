package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException

import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

/**
 * Runs [NetworkCalls.attemptFetchSettings] and hands the outcome to the
 * [resolve]/[reject] callbacks. A failure without an underlying error is
 * reported as an [IOException].
 */
suspend fun NetworkCalls.runFetchSettings(
    botKey: String,
    market: String,
    resolve: (SettingsResponse) -> Unit,
    reject: (Throwable) -> Unit,
) {
    val result = attemptFetchSettings(botKey, market)
    if (result.isSuccess) {
        // getOrThrow cannot throw here, because isSuccess was checked first.
        resolve(result.getOrThrow())
    } else {
        // A failed Result always holds an exception; the IOException only satisfies the nullable
        // type.
        reject(result.exceptionOrNull() ?: IOException("fetchSettings failed with no underlying error"))
    }
}
