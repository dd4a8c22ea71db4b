/*
 * Marks whether a button is idle or showing a loading state.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

enum class ButtonState {
    Normal,
    Loading,
}
