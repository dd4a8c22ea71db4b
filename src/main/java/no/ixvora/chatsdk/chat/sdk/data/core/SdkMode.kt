/*
 * Two SDK modes; getComputedName returns the stored lowercase mode name.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

enum class SdkMode(val modeName: String) {
    DEV("dev"),
    CLIENT("client");

    fun getComputedName(): String {
        return modeName
    }
}
