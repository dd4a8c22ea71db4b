/*
 * Pairs each constant with a dotted key in value, shaped as sdk, then an area, then an event name;
 * the area segment carries the grouping into the emitted string, while name stays the Kotlin
 * identifier.
 */
package no.ixvora.chatsdk.chat.core.metrics

/**
 * Standard metric keys reported by the SDK.
 */
enum class MetricKeys(val value: String) {
    // SDK Testing
    TEST_METRIC("sdk.test.metric"),

    // User Interaction (UI)
    UI_BUTTON_CLICKED("sdk.ui.button_clicked"),
    UI_SCREEN_TAPPED("sdk.ui.screen_tapped"),
    
    // Navigation & Screen Transitions
    NAVIGATION_SCREEN_VIEWED("sdk.navigation.screen_viewed"),
    /**
     * valueOf resolves by constant name, so valueOf("NAVIGATION_SCREEN_TRANSITION") works but
     * valueOf("sdk.navigation.screen_transition") throws IllegalArgumentException; mapping a key
     * string back to a constant needs a scan of entries comparing value.
     */
    NAVIGATION_SCREEN_TRANSITION("sdk.navigation.screen_transition"),
    
    // Network & Connectivity (Socket)
    SOCKET_STATUS_CHANGED("sdk.socket.status_changed"),
    SOCKET_MESSAGE("sdk.socket.message"),
    SOCKET_RECONNECT("sdk.socket.reconnect"),
    
    // API Calls
    API_REQUEST("sdk.api.request"),
    API_RESPONSE("sdk.api.response"),
    /**
     * The unit lives only in the key suffix: _ms marks milliseconds here, whereas SESSION_DURATION
     * below has no unit in its key.
     */
    API_REQUEST_DURATION("sdk.api.request_duration_ms"),
    
    // Chat Interactions
    CHAT_MESSAGE("sdk.chat.message"),
    CHAT_MESSAGE_COPIED("sdk.chat.message_copied"),
    CHAT_FORM("sdk.chat.form"),
    CHAT_QUICK_REPLY_CLICKED("sdk.chat.quick_reply_clicked"),
    CHAT_SCROLLED("sdk.chat.scrolled"),
    CHAT_RATED("sdk.chat.rated"),
    
    // Session & Device
    SESSION_LIFECYCLE("sdk.session.lifecycle"),
    SESSION_DURATION("sdk.session.duration"),
    DEVICE_INFO("sdk.device.info"),
    /**
     * Shares the sdk.app area with APP_LIFECYCLE, though the two sit in different comment groups.
     */
    APP_VERSION("sdk.app.version"),
    DEVICE_METADATA("sdk.device.metadata"),
    
    // Real-time Communications
    CONNECTION_EVENT("sdk.connection.event"),
    USER_TYPING("sdk.user.typing"),
    /**
     * Keys in this group have no common area: USER_TYPING maps under sdk.user and LINK_CLICKED
     * under sdk.link, beside sdk.connection.
     */
    LINK_CLICKED("sdk.link.clicked"),
    
    // Attachments & Media
    ATTACHMENT_UPLOAD("sdk.attachment.upload"),
    ATTACHMENT_DOWNLOAD("sdk.attachment.download"),
    MEDIA_PLAYED("sdk.media.played"),
    CAMERA_OPENED("sdk.camera.opened"),
    
    // Notifications
    NOTIFICATION_LIFECYCLE("sdk.notification.lifecycle"),
    
    // Application Lifecycle
    APP_LIFECYCLE("sdk.app.lifecycle"),
    
    // Network Quality / Bandwidth
    NETWORK_CONNECTIVITY_CHANGED("sdk.network.connectivity_changed"),
    NETWORK_QUALITY_MEASURED("sdk.network.quality_measured"),
    
    // Agent Interaction
    AGENT_EVENT("sdk.agent.event"),
    
    // Sentiment / Feedback
    FEEDBACK_EVENT("sdk.feedback.event"),
    
    // Configuration & Personalization
    CONFIG_EVENT("sdk.config.event"),
    LANGUAGE_CHANGED("sdk.language.changed"),
    THEME_CHANGED("sdk.theme.changed"),
    
    // Security & Authentication
    AUTH_EVENT("sdk.auth.event"),
    
    // Error Handling / Stability
    ERROR_OCCURRED("sdk.error.occurred"),
    CRASH_DETECTED("sdk.crash.detected"),
    
    // Resource Management & Performance
    PERFORMANCE_MEMORY_USAGE("sdk.performance.memory_usage_bytes"),
    PERFORMANCE_NETWORK_BYTES("sdk.performance.network_bytes"),
    PERFORMANCE_RENDER_LAG("sdk.performance.render_lag"),
    
    // Cache & Storage
    CACHE_EVENT("sdk.cache.event"),
    DATABASE_OPERATION("sdk.database.operation"),
    
    // Accessibility
    ACCESSIBILITY_EVENT("sdk.accessibility.event"),
    
    // Proactive Engagement
    PROACTIVE_EVENT("sdk.proactive.event"),
    
    // General
    EVENT_CUSTOM("sdk.event.custom")
}
