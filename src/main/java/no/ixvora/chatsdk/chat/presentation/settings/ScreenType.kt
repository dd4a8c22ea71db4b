/*
 * Sealed set of settings screen kinds, with Language as its only case.
 */
package no.ixvora.chatsdk.chat.presentation.settings

sealed class ScreenType {
    object Language : ScreenType()
}
