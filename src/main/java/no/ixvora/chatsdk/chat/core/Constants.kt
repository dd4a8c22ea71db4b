package no.ixvora.chatsdk.chat.core

/**
 * Core constants for the Kindly Chat SDK
 */
object Constants {
    /**
     * Subsystem identifier for logging and error reporting
     */
    const val subsystem = "ai.kindly.chat.sdk"
    
    /**
     * Internal SDK name for logging (not customizable)
     */
    const val sdkName = "KindlySDK"
    
    /**
     * Notification metadata source key for identifying Kindly notifications
     */
    const val notificationSourceKey = "notification_source"
    
    /**
     * Notification metadata source value for Kindly notifications
     */
    const val notificationSourceValue = "KINDLY"
}
