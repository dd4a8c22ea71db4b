/*
 * Declares a Retrofit call that fetches chat settings from a caller-supplied URL, sending the bot
 * key, chat UUID and client as headers.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

/**
 * Interface for settings-related API operations
 */
interface SettingsApi {
    /**
     * The GET annotation has no path because the url argument supplies the full address;
     * chatClient is sent as "android" unless overridden.
     */
    @GET
    suspend fun getSettings(
        @Url url: String,
        @Header("kindly-bot-key") botKey: String,
        @Header("kindly-chat-uuid") uuid: String,
        @Header("kindly-chat-client") chatClient: String = "android"
    ): SettingsResponse
}
