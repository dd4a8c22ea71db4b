/*
 * Authentication status with three values: none, authenticated, or authentication failed.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

enum class AuthState {
    NONE,
    AUTHENTICATED,
    AUTHENTICATION_FAILED
}
