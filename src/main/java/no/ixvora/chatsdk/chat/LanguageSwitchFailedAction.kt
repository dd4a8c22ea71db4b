/*
 * Failure callback for the language switch: it logs the error message at ERROR level under the SDK
 * tag and does nothing else.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

internal class LanguageSwitchFailedAction(private val sdk: ChatKindlySDK) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Logger.log(LogLevelEnum.ERROR, sdk.TAG, "failed to switch language: ${error.message}")
    }
}
