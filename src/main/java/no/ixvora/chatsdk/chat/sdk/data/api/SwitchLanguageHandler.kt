/*
 * Runs the language switch through wrapResult and turns its outcome into one resolve or reject
 * call.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import retrofit2.Response

internal suspend fun NetworkCalls.switchLanguageRequest(languageCode: String, reject: (Throwable) -> Unit, resolve: (Unit) -> Unit) {
    wrapResult(SwitchLanguageResult(this, languageCode = languageCode)).onSuccess {
        if (it.isSuccessful) {
            resolve(Unit)
        } else {
            // A non-2xx reply rejects with the error body text, or a fixed fallback message.
            reject(Exception(it.errorBody()?.string() ?: "Failed to switch language"))
        }
    }.onFailure {
        reject(it)
    }
}
