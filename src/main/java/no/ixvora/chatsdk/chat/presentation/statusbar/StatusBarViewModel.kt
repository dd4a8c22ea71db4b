/*
 * Keeps one StatusBarManager behind a StateFlow and turns plain calls into show and hide requests
 * by string key. The constructor registers the no internet, connection error and maintenance
 * views. A handover view is added and removed from outside, and each show or hide method passes a
 * fixed key such as "no_internet" or "handover". Every method logs through the shared tag except
 * the two maintenance methods.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.sdk.data.core.Session

class StatusBarViewModel(
    private val session: Session
) {
    private val tag = LoggerEnum("StatusBarViewModel")

    /**
     * The value is never reassigned after construction, so collectors see only this one manager
     * instance. Show and hide change state inside it rather than emitting a new value.
     */
    private val _statusBarManager = MutableStateFlow(StatusBarManager())
    val statusBarManager: StateFlow<StatusBarManager> = _statusBarManager
    private val noInternetView = NoInternetView()
    private val connectionErrorView = ConnectionErrorView()
    private val maintenanceModeView = MaintenanceModeView()

    /**
     * The three built-in views are registered here, before any caller can reach the manager, since
     * every method acts on this same instance.
     */
    init {
        val manager = _statusBarManager.value
        manager.register(noInternetView)
        manager.register(connectionErrorView)
        manager.register(maintenanceModeView)
        observeConnectionState()
    }

    // Currently does nothing; status bars are toggled explicitly by callers.
    private fun observeConnectionState() {
    }

    fun showNoInternet() {
        Logger.log(tag, "Showing no internet status bar")
        _statusBarManager.value.show("no_internet")
    }

    fun hideNoInternet() {
        Logger.log(tag, "Hiding no internet status bar")
        _statusBarManager.value.hide("no_internet")
    }

    fun showConnectionError() {
        Logger.log(tag, "Showing connection error status bar")
        _statusBarManager.value.show("connection_error")
    }

    fun hideConnectionError() {
        Logger.log(tag, "Hiding connection error status bar")
        _statusBarManager.value.hide("connection_error")
    }

    fun showMaintenance() {
        _statusBarManager.value.show("maintenance")
    }

    fun hideMaintenance() {
        _statusBarManager.value.hide("maintenance")
    }

    /**
     * Unlike the built-in views, the handover view comes from the caller. showHandover and
     * hideHandover only pass the key "handover" to the manager.
     */
    fun registerHandoverStatusBar(handoverStatusBar: HandoverStateView) {
        _statusBarManager.value.register(handoverStatusBar)
    }

    fun unregisterHandoverStatusBar(handoverStatusBar: HandoverStateView) {
        _statusBarManager.value.unregister(handoverStatusBar)
    }

    fun showHandover() {
        Logger.log(tag, "Showing handover status bar")
        _statusBarManager.value.show("handover")
    }

    fun hideHandover() {
        Logger.log(tag, "Hiding handover status bar")
        _statusBarManager.value.hide("handover")
    }

    /**
     * Delegates to the manager's own hideAll, which covers whatever views are registered at that
     * moment, including a handover view.
     */
    fun hideAll() {
        Logger.log(tag, "Hiding all status bars")
        _statusBarManager.value.hideAll()
    }
}
