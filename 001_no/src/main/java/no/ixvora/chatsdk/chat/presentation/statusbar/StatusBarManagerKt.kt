/*
 * Provides composables with a remembered StatusBarManager and a log tag for this package.
 */
@file:JvmName("StatusBarManagerKt")

package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberStatusBarManager(): StatusBarManager {
    // remember has no keys, so one instance survives recompositions.
    return remember { StatusBarManager() }
}

internal const val TAG = "StatusBarManager"
