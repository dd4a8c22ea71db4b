package no.ixvora.chatsdk.chat.sdk.data.api

internal class FetchSettingsDeferredResult(val calls: NetworkCalls, val botKey: String) {
    /**
     * This is the same request as FetchSettingsResult, and botKey fills both the URL and the
     * second argument.
     */
    suspend operator fun invoke() =
        calls.settingsApi.getSettings(
            "https://chat.cdn.example/settings/$botKey.json",
            botKey,
            calls.session.uuid
        )
}
