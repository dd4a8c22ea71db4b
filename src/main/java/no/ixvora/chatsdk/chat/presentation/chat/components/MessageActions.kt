/*
 * Defines two enum constants for message actions: a default and a file picker.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

enum class MessageActions {
    DEFAULT,
    FILE_PICKER,
}
