/*
 * Declares a selector type whose only value is NONE, visible only within this module.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

internal enum class InputSelector { NONE }
