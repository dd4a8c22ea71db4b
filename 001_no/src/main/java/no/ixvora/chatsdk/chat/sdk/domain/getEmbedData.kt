/*
 * Checks that a video URL is well-formed and has a supported oEmbed provider, fetches its oEmbed
 * JSON through the manager's HTTP client, and decodes the body into OEmbedData. Failures surface
 * as exceptions: IllegalArgumentException from the checks, IOException when there is no body, and
 * HttpException on a non-success status.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.io.IOException
import java.net.URL

import no.ixvora.chatsdk.chat.common.video.VideoUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.sdk.data.api.Endpoint
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPClient
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPMethod
import no.ixvora.chatsdk.chat.sdk.data.api.HttpException
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData

import okhttp3.Response

/** Fetches OEmbed data for a supported video URL. */
internal suspend fun getEmbedData(videoUrlStr: String, manager: ChatManager): OEmbedData {
    require(videoUrlStr.isNotEmpty()) { "urlString is empty" }
    require(Utils.isValidURL(videoUrlStr)) { "urlString is not valid" }

    val videoURL = URL(videoUrlStr)
    require(VideoUtils.isOEmbedSupportedVideo(videoURL)) { "urlString is not supported" }

    // Throws IllegalArgumentException if no oEmbed endpoint can be built, even when the support
    // check above passed.
    val oEmbedURL = requireNotNull(VideoUtils.oEmbedURL(videoURL)) { "oEmbedURL is null" }

    // The endpoint path is empty; the full oEmbed URL is passed as the url argument.
    val params = mapOf("url" to videoUrlStr, "format" to "json")
    val response: Response = manager.httpClient.requestRaw(
        Endpoint("", HTTPMethod.GET),
        emptyList(),
        params,
        null,
        oEmbedURL.toString(),
    )

    // The body is read before the status check so the error text can be logged and carried by
    // HttpException; an OkHttp body can be read only once.
    val body = response.body?.string() ?: throw IOException("Empty response body")

    if (!response.isSuccessful) {
        Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $body")
        throw HttpException(response.code, body)
    }

    return HTTPClient.json.decodeFromString(OEmbedData.serializer(), body)
}
