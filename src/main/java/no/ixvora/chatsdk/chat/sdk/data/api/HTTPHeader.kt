/*
 * Models one HTTP header as a field name and value, with companion factories that fix the field
 * name for each header the API sends. Callers supply only the value. The factories fall into
 * standard, API-specific and attachment-upload groups, and Authorization is the only one whose
 * value is changed before it is stored.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

/**
 * HTTP Headers used for API requests
 */
data class HTTPHeader(
    val field: String,
    val value: String,
) {
    /**
     * Each factory pairs a literal field string with the caller's value; field strings do not
     * always follow the factory name.
     */
    companion object {
        // Standard headers
        fun accept(value: String) = HTTPHeader("Accept", value)

        /**
         * This uses "Content-Type", while googleUploadContentType uses "content-type"; HTTP treats
         * field names case-insensitively, so they name the same header.
         */
        fun contentType(value: String) = HTTPHeader("Content-Type", value)

        fun contentLength(value: String) = HTTPHeader("Content-Length", value)

        // Kindly-specific headers
        fun kindlyBotKey(value: String) = HTTPHeader("kindly-bot-key", value)

        fun kindlyChatBubbleToken(value: String) = HTTPHeader("kindly-chatbubble-token", value)

        fun kindlyChatClient(value: String) = HTTPHeader("kindly-chat-client", value)

        fun kindlyChatVersion(value: String) = HTTPHeader("kindly-chat-version", value)

        /**
         * The field is "kindly-chat-uuid" despite the factory name.
         */
        fun kindlyChatIdentifier(value: String) = HTTPHeader("kindly-chat-uuid", value)

        /**
         * The value is prefixed, so "abc" becomes "Bearer abc".
         */
        fun kindlyUserAuthorization(value: String) = HTTPHeader("Authorization", "Bearer $value")

        fun kindlyAccessToken(value: String) = HTTPHeader("X-Access-Token", value)

        fun kindlyAuthIssuer(value: String) = HTTPHeader("X-Auth-Issuer", value)

        fun kindlyHostAppName(value: String) = HTTPHeader("kindly-host-app-name", value)

        fun kindlyHostAppBundle(value: String) = HTTPHeader("kindly-host-app-package", value)

        fun kindlyHostAppVersion(value: String) = HTTPHeader("kindly-host-app-version", value)

        fun kindlyHostAppBuild(value: String) = HTTPHeader("kindly-host-app-version-code", value)


        // Google attachment uploads headers
        fun googleUploadContentType(value: String) = HTTPHeader("content-type", value)
        fun googleUploadBotId(value: String) = HTTPHeader("x-goog-upload-bot-id", value)
        fun googleUploadChatId(value: String) = HTTPHeader("x-goog-upload-chat-id", value)
    }

}
