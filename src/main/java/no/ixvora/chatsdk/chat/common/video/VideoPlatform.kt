/*
 * Declares four video platform constants with no attached data or behavior.
 */
package no.ixvora.chatsdk.chat.common.video

enum class VideoPlatform {
    YOUTUBE,
    VIMEO,
    MP4,
    UNKNOWN
}
