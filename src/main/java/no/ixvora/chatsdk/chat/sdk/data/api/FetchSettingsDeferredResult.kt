/*
 * Requests the settings file for a bot key, built through Config.address, together with the key
 * and session uuid, as FetchSettingsResult does.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.config.Config

internal class FetchSettingsDeferredResult(val calls: NetworkCalls, val botKey: String) {
    suspend operator fun invoke() =
        calls.settingsApi.getSettings(
            Config.address("https://chat.cdn.example/settings/$botKey.json"),
            botKey,
            calls.session.uuid
        )
}
