/*
 * Keeps an ordered list of status bars, switches their visibility by identifier and draws them as
 * a vertically animated stack. Bars are registered once per identifier and kept sorted by
 * descending priority. StatusBarStack therefore draws higher-priority bars on top. show, hide and
 * hideAll run the bar's will/did callbacks around the isVisible change, and only when the
 * visibility really changes.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

class StatusBarManager {
    /**
     * A Compose snapshot list, so StatusBarStack recomposes when bars are added, removed or
     * reordered.
     */
    private val statusBars = mutableStateListOf<StatusBarProtocol>()

    private fun sortStatusBars() {
        if (statusBars.size > 1) {
            // sortByDescending is stable, so bars with equal priority keep their registration
            // order: priorities 1, 5a, 5b registered in that order end as 5a, 5b, 1.
            statusBars.sortByDescending { it.priority }
        }
    }

    fun register(statusBar: StatusBarProtocol) {
        // A duplicate identifier is ignored rather than replacing the first instance, even if the
        // newcomer has a different priority.
        if (statusBars.any { it.identifier == statusBar.identifier }) {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "status bar already registered: ${statusBar.identifier}")
            return
        }

        statusBars.add(statusBar)
        sortStatusBars()
        Logger.log(LogLevelEnum.VERBOSE, TAG, "registered status bar: ${statusBar.identifier}, total bars: ${statusBars.size}")
    }

    fun unregister(statusBar: StatusBarProtocol) {
        // Matches by identifier, not by instance, so any object with the same identifier removes
        // the registered bar; removed is false when nothing matched.
        val removed = statusBars.removeAll { it.identifier == statusBar.identifier }
        Logger.log(LogLevelEnum.VERBOSE, TAG, "unregistered status bar: ${statusBar.identifier}, removed: $removed, remaining bars: ${statusBars.size}")
    }

    fun show(identifier: String) {
        Logger.log(LogLevelEnum.VERBOSE, TAG, "show() called for identifier: $identifier")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "total registered bars: ${statusBars.size}")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "registered identifiers: ${statusBars.map { it.identifier }}")

        val statusBar = statusBars.find { it.identifier == identifier }
        if (statusBar != null) {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "found status bar: $identifier, current visibility: ${statusBar.isVisible}")
            // Callbacks fire only on a real hidden-to-visible change, so a second show call does
            // not run onWillShow again.
            if (!statusBar.isVisible) {
                statusBar.onWillShow()
                statusBar.isVisible = true
                statusBar.onDidShow()
                Logger.log(LogLevelEnum.VERBOSE, TAG, "status bar $identifier is now visible")
            } else {
                Logger.log(LogLevelEnum.VERBOSE, TAG, "status bar $identifier was already visible")
            }
        } else {
            Logger.log(LogLevelEnum.ERROR, TAG, "status bar NOT FOUND: $identifier")
        }
    }

    fun hide(identifier: String) {
        val statusBar = statusBars.find { it.identifier == identifier }
        // An unknown identifier or an already hidden bar is a silent no-op here, whereas show logs
        // an error for a missing identifier.
        if (statusBar != null && statusBar.isVisible) {
            statusBar.onWillHide()
            statusBar.isVisible = false
            statusBar.onDidHide()
        }
    }

    fun hideAll() {
        statusBars.forEach { statusBar ->
            if (statusBar.isVisible) {
                statusBar.onWillHide()
                statusBar.isVisible = false
                statusBar.onDidHide()
            }
        }
    }

    @Composable
    fun StatusBarStack(modifier: Modifier = Modifier) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            // Iterates in priority order, so index 0 is the highest-priority bar and sits at the
            // top of the Column.
            statusBars.forEachIndexed { index, statusBar ->
                AnimatedVisibility(
                    visible = statusBar.isVisible,
                    enter = expandVertically(animationSpec = tween(300)),
                    exit = shrinkVertically(animationSpec = tween(300))
                ) {
                    Column {
                        statusBar.Content(Modifier.fillMaxWidth())
                        // Separator only when a visible bar follows this one
                        if (index < statusBars.size - 1 && statusBars.any { it.isVisible && statusBars.indexOf(it) > index }) {
                            // The spacer lives inside the animated block, so it appears only while
                            // this bar is visible: with bars 0, 1, 2 and only 0 and 2 visible, bar
                            // 0 gets a spacer and bar 2, being last, gets none.
                            Spacer(modifier = Modifier.height(1.dp))
                        }
                    }
                }
            }
        }
    }
}

private const val TAG = "StatusBarManager"

@Composable
fun rememberStatusBarManager(): StatusBarManager = remember { StatusBarManager() }
