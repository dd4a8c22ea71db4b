/*
 * Defines the HTTP verbs and a fixed set of backend routes, each pairing a relative path with its
 * verb. HTTPClient appends an endpoint's path directly to its base URL, chooses the
 * request-builder call from the verb, and uses both fields as metric and log tags.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

/**
 * The string value is what HTTPClient writes into the "method" metric tag and its failure log
 * line.
 */
enum class HTTPMethod(val value: String) {
    GET("GET"), POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE")
}

/**
 * Paths carry no leading slash because HTTPClient concatenates them directly onto its base URL. As
 * a data class, two endpoints are equal when both path and verb match.
 */
data class Endpoint(val path: String, val method: HTTPMethod) {
    companion object {
        val connect = Endpoint("connect", HTTPMethod.POST)
        val message = Endpoint("message", HTTPMethod.POST)
        val buttonClick = Endpoint("button/click", HTTPMethod.POST)
        val buttonContactDetails = Endpoint("button/contact-details", HTTPMethod.POST)
        val authenticate = Endpoint("auth/chat", HTTPMethod.POST)
        val authPusher = Endpoint("auth/pusher", HTTPMethod.POST)
        val latestMessages = Endpoint("latest", HTTPMethod.GET)
        val greet = Endpoint("greet", HTTPMethod.POST)
        val trigger = Endpoint("trigger", HTTPMethod.POST)
        val deleteChatLogs = Endpoint("privacy/delete", HTTPMethod.DELETE)
        /**
         * Builds a new endpoint on each call and inserts type into the path without encoding, so
         * type "x" yields path "privacy/export/x".
         */
        fun downloadConversation(
            type: String
        ) = Endpoint("privacy/export/${type}", HTTPMethod.GET)

        val attachmentCreate = Endpoint("attachment/create", HTTPMethod.POST)

        /**
         * Tells the backend that all of the attachments have been uploaded
         */
        val uploadsComplete = Endpoint("attachment/uploads-complete", HTTPMethod.POST)
        val notificationServices = Endpoint("auth/notification_services", HTTPMethod.POST)

        val endHandover = Endpoint("handover_cancel", HTTPMethod.POST)

        val submitForm = Endpoint( "form/submit", HTTPMethod.POST)

        val submitFeedback = Endpoint("feedback", HTTPMethod.POST)

        val languageSwitch = Endpoint("language_switch", HTTPMethod.POST)
    }
}
