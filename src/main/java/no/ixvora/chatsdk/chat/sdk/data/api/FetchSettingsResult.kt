/*
 * Requests the per-bot settings file address, built through Config.address, along with the bot key
 * and the session's uuid.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.config.Config

internal class FetchSettingsResult(val calls: NetworkCalls, val botKey: String) {
    suspend operator fun invoke() =
        calls.settingsApi.getSettings(
            Config.address("https://chat.cdn.example/settings/$botKey.json"),
            botKey,
            calls.session.uuid
        )
}
