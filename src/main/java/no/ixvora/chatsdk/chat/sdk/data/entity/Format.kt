/*
 * Defines two enum constants, html and json.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

public enum class Format {
    /**
     * Constants are lowercase, so valueOf("HTML") throws and name returns "html".
     */
    html,
    json,
}
