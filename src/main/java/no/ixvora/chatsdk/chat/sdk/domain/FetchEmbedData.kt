/*
 * Checks a video URL string and asks the manager's API for that video's oEmbed data in JSON form.
 * Each failed check throws IllegalArgumentException instead of returning, and so does a null
 * endpoint or a null response.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.net.URL

import no.ixvora.chatsdk.chat.common.video.VideoUtils
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData

import retrofit2.Response

internal suspend fun fetchEmbedData(
    videoUrlStr: String,
    manager: ChatManager
): Response<OEmbedData> {

    require(videoUrlStr.isNotEmpty()) { "urlString is empty" }
    require(Utils.isValidURL(videoUrlStr)) { "urlString is not valid" }

    val videoUrl = URL(videoUrlStr)
    require(VideoUtils.isOEmbedSupportedVideo(videoUrl)) { "urlString is not supported" }

    val oEmbedURL = VideoUtils.oEmbedURL(videoUrl) ?: throw IllegalArgumentException("oEmbedURL is null")
    // The request gets both the derived oEmbed endpoint and the original video URL.
    return manager.api.oEmbedRequest(oEmbedURL.toString(), videoUrlStr, "json") ?: throw IllegalArgumentException("oEmbedURL is null")
}
