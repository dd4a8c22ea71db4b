package no.ixvora.chatsdk.chat

enum class ServerEnvironment {
    DEV,
    STAGING,
    PROD;

    /**
     * The when is exhaustive, so a new constant needs its own label here.
     */
    fun getFormattedDescription() = when (this) {
        DEV -> "Development"
        STAGING -> "Staging"
        PROD -> "Production"
    }
}
