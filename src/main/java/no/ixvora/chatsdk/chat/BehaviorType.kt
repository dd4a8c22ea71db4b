/*
 * Lists the available chat behavior types; NATIVE is currently the only value.
 */
package no.ixvora.chatsdk.chat

enum class BehaviorType {
    NATIVE,
}
