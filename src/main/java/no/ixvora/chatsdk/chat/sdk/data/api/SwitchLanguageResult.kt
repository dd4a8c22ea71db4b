/*
 * Packages the language switch API call as a suspend function object that wrapResult can run
 * later.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.LanguageSwitchRequest
import retrofit2.Response

internal class SwitchLanguageResult(
    private val calls: NetworkCalls,
    private val languageCode: String,
) : suspend () -> Response<Void> {
    /**
     * The session token is read only when invoked, so each call sends the token current at that
     * moment.
     */
    override suspend operator fun invoke(): Response<Void> = with(calls) {
        api.switchLanguage(
            token = session.kindlyToken,
            request = LanguageSwitchRequest(languageCode = languageCode),
        )
    }
}
