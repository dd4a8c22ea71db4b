/*
 * Pairs an HTTP header name with its value, and offers factory functions that fix the name so
 * callers supply only the value. Each call builds a new immutable instance, and equality compares
 * both strings.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal data class HTTPHeader(
    val field: String,
    val value: String,
) {
    companion object {
        fun accept(value: String) = HTTPHeader("Accept", value)

        fun contentType(value: String) = HTTPHeader("Content-Type", value)

        fun contentLength(value: String) = HTTPHeader("Content-Length", value)

        fun kindlyBotKey(value: String) = HTTPHeader("kindly-bot-key", value)

        fun kindlyChatBubbleToken(value: String) = HTTPHeader("kindly-chatbubble-token", value)

        fun kindlyChatClient(value: String) = HTTPHeader("kindly-chat-client", value)

        fun kindlyChatVersion(value: String) = HTTPHeader("kindly-chat-version", value)

        fun kindlyChatIdentifier(value: String) = HTTPHeader("kindly-chat-uuid", value)

        /**
         * Adds the Bearer scheme, so callers pass the raw token. A value that already has the
         * prefix would give "Bearer Bearer …".
         */
        fun kindlyUserAuthorization(value: String) = HTTPHeader("Authorization", "Bearer $value")

        fun kindlyHostAppName(value: String) = HTTPHeader("kindly-host-app-name", value)

        fun kindlyHostAppBundle(value: String) = HTTPHeader("kindly-host-app-package", value)

        fun kindlyHostAppVersion(value: String) = HTTPHeader("kindly-host-app-version", value)

        fun kindlyHostAppBuild(value: String) = HTTPHeader("kindly-host-app-version-code", value)

        /**
         * Its name is lowercase, unlike contentType, so the two field strings differ when
         * compared. HTTP itself matches header names regardless of case.
         */
        fun googleUploadContentType(value: String) = HTTPHeader("content-type", value)

        fun googleUploadBotId(value: String) = HTTPHeader("x-goog-upload-bot-id", value)

        fun googleUploadChatId(value: String) = HTTPHeader("x-goog-upload-chat-id", value)
    }
}
