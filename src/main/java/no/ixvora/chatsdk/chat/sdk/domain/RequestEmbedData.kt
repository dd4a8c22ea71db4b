/*
 * Checks a video link and asks the API for its oEmbed JSON description. Each failed check throws
 * IllegalArgumentException, so a caller gets either a response or an exception.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.net.URL

import no.ixvora.chatsdk.chat.common.video.VideoUtils
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData

import retrofit2.Response

internal suspend fun ChatManager.requestEmbedData(
    videoUrlStr: String,
): Response<OEmbedData> {
    if (videoUrlStr.isEmpty()) {
        throw IllegalArgumentException("urlString is empty")
    }
    if (!Utils.isValidURL(videoUrlStr)) {
        throw IllegalArgumentException("urlString is not valid")
    }
    val videoUrl = URL(videoUrlStr)
    if (!VideoUtils.isOEmbedSupportedVideo(videoUrl)) {
        throw IllegalArgumentException("urlString is not supported")
    }
    val oEmbedURL = VideoUtils.oEmbedURL(videoUrl) ?: throw IllegalArgumentException("oEmbedURL is null")
    // The original string, not the parsed URL, is sent as the resource parameter, while the
    // request is addressed to the endpoint that oEmbedURL derived.
    return api.oEmbedRequest(
        url = oEmbedURL.toString(),
        resource = videoUrlStr,
        format = "json"
    ) ?: throw IllegalArgumentException("oEmbedURL is null")
}
