/*
 * Failure callback for the settings reload after a language switch: it logs the error at ERROR
 * level and leaves the cached language unchanged.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

internal class SettingsReloadFailedAction(private val sdk: ChatKindlySDK) :
    (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Logger.log(LogLevelEnum.ERROR, sdk.TAG, "failed to reload settings after language change: ${error.message}")
    }
}
