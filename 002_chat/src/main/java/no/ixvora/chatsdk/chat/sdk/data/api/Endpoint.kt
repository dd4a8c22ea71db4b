/*
 * Describes one API route as a relative path plus HTTP method, with a fixed set of routes kept in
 * the companion. Paths have no leading slash, and one route is built per call from a parameter.
 * Being a data class, two Endpoint values with equal path and method compare equal.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

/**
 * Represents a Kindly Chat API endpoint
 */
data class Endpoint(
    val path: String,
    val method: HTTPMethod,
) {
    /**
     * latestMessages and downloadConversation use GET, deleteChatLogs uses DELETE, and every other
     * route uses POST.
     */
    companion object {
        val connect = Endpoint("connect", HTTPMethod.POST)
        /**
         * AuthCredentialRoutes matches paths ending in "/message" or "/trigger", so this route and
         * trigger match only when a slash precedes them in the full path.
         */
        val message = Endpoint("message", HTTPMethod.POST)
        val buttonClick = Endpoint("button/click", HTTPMethod.POST)
        val buttonContactDetails = Endpoint("button/contact-details", HTTPMethod.POST)
        val authenticate = Endpoint("auth/chat", HTTPMethod.POST)
        val authenticateInvalidate = Endpoint("auth/chat/invalidate", HTTPMethod.POST)
        val authPusher = Endpoint("auth/pusher", HTTPMethod.POST)
        val latestMessages = Endpoint("latest", HTTPMethod.GET)
        val greet = Endpoint("greet", HTTPMethod.POST)
        val trigger = Endpoint("trigger", HTTPMethod.POST)
        val deleteChatLogs = Endpoint("privacy/delete", HTTPMethod.DELETE)
        val attachmentCreate = Endpoint("attachment/create", HTTPMethod.POST)
        val uploadsComplete = Endpoint("attachment/uploads-complete", HTTPMethod.POST)
        val notificationServices = Endpoint("auth/notification_services", HTTPMethod.POST)
        val endHandover =  Endpoint("handover_cancel", HTTPMethod.POST)
        val submitForm = Endpoint("form/submit", HTTPMethod.POST)
        val submitFeedback = Endpoint("feedback", HTTPMethod.POST)
        val languageSwitch = Endpoint("language_switch", HTTPMethod.POST)

        /**
         * Builds a new Endpoint on each call; for example, type "csv" gives
         * Endpoint("privacy/export/csv", GET).
         */
        fun downloadConversation(type: String) = Endpoint("privacy/export/$type", HTTPMethod.GET)
    }
}
