/*
 * Lists the server environments and maps each to a full-word, capitalized label.
 */
package no.ixvora.chatsdk.chat

enum class ServerEnvironment {
    DEV,
    STAGING,
    PROD,
    CUSTOM;

    fun getFormattedDescription() = when (this) {
        DEV -> "Development"
        STAGING -> "Staging"
        PROD -> "Production"
        CUSTOM -> "Custom"
    }
}
