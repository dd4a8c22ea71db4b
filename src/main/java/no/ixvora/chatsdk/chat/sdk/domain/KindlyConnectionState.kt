package no.ixvora.chatsdk.chat.sdk.domain

/**
 * Connection states, including the in-between connecting and disconnecting steps and a failed
 * state.
 */
enum class KindlyConnectionState {
    NONE,
    DISCONNECTED,
    DISCONNECTING,
    CONNECTING,
    CONNECTED,
    FAILED,
}
