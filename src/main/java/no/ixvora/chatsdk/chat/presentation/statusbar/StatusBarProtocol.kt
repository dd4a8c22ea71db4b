/*
 * Contract a status bar implements to be ordered by priority, found by identifier, drawn, and
 * notified around visibility changes.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface StatusBarProtocol {
    val priority: Int
    val identifier: String

    @Composable
    fun Content(modifier: Modifier)

    var isVisible: Boolean

    fun onWillShow() {}
    fun onDidShow() {}
    fun onWillHide() {}
    fun onDidHide() {}
}
