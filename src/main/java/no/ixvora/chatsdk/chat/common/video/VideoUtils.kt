package no.ixvora.chatsdk.chat.common.video

import no.ixvora.chatsdk.chat.core.config.Config
import java.net.URL

object VideoUtils {
    /**
     * Determines which video platform a URL belongs to.
     *
     * Checks for:
     * - YouTube: youtube.com or youtu.be domains
     * - Vimeo: vimeo.com domain
     * - MP4: .mp4 file extension in path
     *
     * @param url The URL to check.
     * @return The detected [VideoPlatform] or UNKNOWN if not recognized.
     */
    fun checkVideoPlatform(url: URL): VideoPlatform {
        // Host checks run before the path check, so YouTube or Vimeo URLs ending in .mp4 count as
        // YOUTUBE or VIMEO.
        val host = url.host ?: return VideoPlatform.UNKNOWN
        // The path excludes the query, so /clip.mp4?t=3 is still MP4; the match is case-sensitive,
        // so /clip.MP4 is UNKNOWN.
        val path = url.path

        return when {
            host.contains("youtube.com") || host.contains("youtu.be") -> VideoPlatform.YOUTUBE
            host.contains("vimeo.com") -> VideoPlatform.VIMEO
            path.endsWith(".mp4") -> VideoPlatform.MP4
            else -> VideoPlatform.UNKNOWN
        }
    }

    /**
     * Checks if the URL is from a supported video platform.
     *
     * Supported platforms include YouTube, Vimeo, and direct MP4 links.
     *
     * @param url The URL to check.
     * @return true if the URL is from a supported video platform.
     */
    fun isSupportedVideo(url: URL): Boolean {
        return checkVideoPlatform(url) != VideoPlatform.UNKNOWN
    }

    /**
     * Checks if the URL supports oEmbed for video preview.
     *
     * Only YouTube and Vimeo support oEmbed.
     *
     * @param url The URL to check.
     * @return true if the URL supports oEmbed video previews.
     */
    fun isOEmbedSupportedVideo(url: URL): Boolean {
        val platform = checkVideoPlatform(url)
        // MP4 links count as supported videos but have no oEmbed endpoint.
        return platform == VideoPlatform.YOUTUBE || platform == VideoPlatform.VIMEO
    }

    /**
     * Gets the oEmbed API URL for the given video URL.
     *
     * @param url The video URL.
     * @return The oEmbed API URL or null if not supported.
     */
    fun oEmbedURL(url: URL): URL? {
        // Keep these endpoints in step with the VideoPlatform overload below.
        val platform = checkVideoPlatform(url)
        return when (platform) {
            VideoPlatform.YOUTUBE -> {
                URL(Config.address("https://www.youtube.com/oembed"))
            }
            VideoPlatform.VIMEO -> {
                URL(Config.address("https://vimeo.com/api/oembed.json"))
            }
            else -> null
        }
    }


    /**
     * Gets the oEmbed API URL for the given video platform.
     *
     * @param videoPlatform The video platform.
     * @return The oEmbed API URL or null if not supported.
     */
    fun oEmbedURL(videoPlatform: VideoPlatform): URL?{
        return when (videoPlatform) {
            VideoPlatform.YOUTUBE -> URL(Config.address("https://www.youtube.com/oembed"))
            VideoPlatform.VIMEO -> URL(Config.address("https://vimeo.com/api/oembed.json"))
            else -> null
        }
    }

    /**
     * Generates HTML embed code for YouTube and Vimeo videos.
     *
     * Creates a responsive iframe that fills its container.
     *
     * @param iFrame The raw iframe HTML from oEmbed response.
     * @return HTML document with responsive styling.
     */
    fun getEmbedCode(iFrame: String): String {
        // The container and its children are stretched to 100% so the iframe fills the view.
        val code = "<!DOCTYPE html><body style=\"margin:0;padding:0;\"><style> .container{width:100%;height:100%;background-color:red;}.container>*{width:100%;height:100%;}</style><div class=\"container\">"

        // Every "web-share" substring is removed, wherever it appears in the iframe HTML.
        return code + iFrame.replace("web-share", "")
    }

}
