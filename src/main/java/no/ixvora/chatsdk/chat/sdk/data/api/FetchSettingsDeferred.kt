/*
 * Fetches chat settings for a bot key and market with one GET to a built settings URL, then
 * decodes the raw reply into SettingsResponse.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

/**
 * Headers carry the bot key, this session's uuid and an Android client tag.
 */
internal suspend fun NetworkCalls.fetchSettingsDeferred(
    botKey: String,
    market: String
): SettingsResponse =
    httpClient.requestRaw(
        endpoint = Endpoint("", HTTPMethod.GET),
        headers = listOf(
            HTTPHeader.kindlyBotKey(botKey),
            HTTPHeader.kindlyChatIdentifier(session.uuid),
            HTTPHeader.kindlyChatClient("android")
        ),
        queryParams = emptyMap(),
        body = null,
        fullUrl = settingsFullUrl(botKey, market)
    ).toDecoded<SettingsResponse>()
