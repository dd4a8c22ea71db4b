/*
 * Merges four connection-related flows into one KindlyEventState and passes each distinct state to
 * KindlyEventManager. initialize starts a single collection in a scope the object owns, and a flag
 * makes any later call a no-op. reset cancels that collection and clears the flag, and it is the
 * only way to begin tracking another Session and ChatManager pair. Because this is an object, one
 * tracking job and one flag are shared by the whole process.
 */
package no.ixvora.chatsdk.chat.core

import com.pusher.client.connection.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

object KindlyStateManager {
    
    /**
     * Collection and emitState run on the main dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var isInitialized = false
    private var trackingJob: Job? = null
    
    /**
     * Initializes the state manager to track and emit state changes
     */
    fun initialize(session: Session, chatManager: ChatManager) {
        if (isInitialized) {
            Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD04 KindlyStateManager already initialized, skipping")
            return
        }
        // The flag is set before launching, so a failed or finished collection still blocks later
        // initialize calls until reset runs.
        isInitialized = true
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD04 KindlyStateManager.initialize() called - starting state tracking")
        
        trackingJob = scope.launch {
            // combine waits until each of the four flows has emitted once, so nothing is emitted
            // before that. After that, a change in any of them recomputes the state.
            try {
                combine(
                    session.isChatDisplayedFlow,
                    session.isStartedFlow,
                    session.connectionState,
                    chatManager.pusherConnectionStateFlow
                ) { isDisplayed, isStarted, connectionState, pusherState ->
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D KindlyStateManager combine triggered:")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - isChatDisplayed: $isDisplayed")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - isStarted: $isStarted")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - connectionState: $connectionState")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - pusherState: $pusherState")
                    
                    // Socket counts as connected only when both the session and Pusher are connected
                    val isSessionConnected = connectionState == KindlyConnectionState.CONNECTED
                    val isPusherConnected = pusherState == ConnectionState.CONNECTED
                    // For example, a session that is CONNECTED while Pusher is still CONNECTING
                    // gives false.
                    val isSocketConnected = isSessionConnected && isPusherConnected
                    
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - isSessionConnected: $isSessionConnected")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - isPusherConnected: $isPusherConnected")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - isSocketConnected: $isSocketConnected")
                    
                    // The two connection fields differ only by isStarted. When both links are
                    // connected but isStarted is false, isConnected is true and isSocketConnected
                    // is false.
                    val state = KindlyEventState(
                        isChatDisplayed = isDisplayed,
                        isStarted = isStarted,
                        isConnected = isSocketConnected,
                        isSocketConnected = isStarted && isSocketConnected,
                        connectionState = connectionState.toString()
                    )
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD0D   - Final state: $state")
                    // This last expression is the value the lambda returns. distinctUntilChanged
                    // then drops any state equal to the one before it, so an input change that
                    // produces the same state emits nothing.
                    state
                }.distinctUntilChanged().collect { state ->
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD25 KindlyStateManager about to emit state: $state")
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD04 State changed: isConnected=${state.isConnected}, isStarted=${state.isStarted}, isSocketConnected=${state.isSocketConnected}")
                    KindlyEventManager.emitState(state)
                    Logger.log(LogLevelEnum.DEBUG, LoggerEnum("KindlyStateManager"), "\uD83D\uDD25 KindlyStateManager state emitted successfully")
                }
            } catch (e: Exception) {
                // Any exception ends the collection for good, and isInitialized stays true, so
                // states stop flowing until reset and initialize are called again.
                Logger.log(LogLevelEnum.ERROR, LoggerEnum(KindlyStateManager::class.java.simpleName), "Error in state tracking: ${e.message}")
            }
        }
    }
    
    /**
     * Resets the state manager
     */
    fun reset() {
        // Cancels the running collection and clears the guard flag so the next initialize call
        // launches tracking again.
        trackingJob?.cancel()
        // Drops the reference to the cancelled job so a later reset does not cancel it a second
        // time.
        trackingJob = null
        isInitialized = false
    }
}
