/*
 * Declares the three input kinds TEXT, EMAIL and NUMBER as enum constants.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

enum class InputType {
    TEXT, EMAIL, NUMBER
}
