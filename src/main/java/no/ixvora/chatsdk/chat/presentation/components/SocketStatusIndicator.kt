/*
 * Renders a small status dot for the Pusher socket connection, but only when the session resolved
 * from the isolated Koin context reports DEV mode. The caller passes the Pusher state in, and a
 * when-expression maps it to a colour and a blink flag. Tapping the dot sets local state that
 * opens a dialog. The dialog shows that state next to the session's own connection status,
 * collected as Compose state.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import com.pusher.client.connection.ConnectionState
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.sdk.data.core.SdkMode
import no.ixvora.chatsdk.chat.sdk.data.core.Session

// Logging constants
private const val TAG = "SocketStatusIndicator"

/**
 * Socket connection status indicator for DEV mode.
 *
 * A small colored dot that shows the current socket connection status:
 * - Green: Connected
 * - Orange (blinking): Connecting or reconnecting
 * - Orange: Disconnecting or disconnected
 * - Red: Any other state
 * - Gray: Not initialized
 *
 * Only visible when SdkMode.DEV is active. Hidden in all other modes.
 *
 * Click it to see detailed connection info.
 *
 * @param pusherState Current Pusher connection state
 * @param modifier Optional modifier to position the indicator
 */
@Composable
fun SocketStatusIndicator(
    pusherState: ConnectionState?,
    modifier: Modifier = Modifier
) {
    // The Koin lookup is remembered, so it runs once for this call site rather than on every
    // recomposition. sdkMode is still read fresh from the same Session each time.
    val session = remember {
        KoinServiceLocator.getKoin(MyIsolatedKoinContext).get<Session>(Session::class)
    }
    // Verbose logging runs on every recomposition, so it fires whenever pusherState or the
    // collected session state changes.
    Logger.log(LogLevelEnum.VERBOSE, TAG, "🎯 SocketStatusIndicator composing: sdkMode=${session.sdkMode}, pusherState=$pusherState")

    // Only show in DEV mode
    if (session.sdkMode != SdkMode.DEV) {
        // Returning here skips everything below, including the remembered dialog flag and the flow
        // collection, so nothing is shown or observed outside DEV.
        Logger.log(LogLevelEnum.VERBOSE, TAG, "🔴 Early return: sdkMode is not DEV (sdkMode=${session.sdkMode})")
        return
    }
    Logger.log(LogLevelEnum.VERBOSE, TAG, "🟢 Passed DEV check, rendering indicator...")

    // The Pair is destructured, so each branch must yield a colour and whether StatusIndicator
    // should animate it.
    val (color, shouldBlink) = when (pusherState) {
        null -> {
            // A null state means no Pusher connection has reported yet, shown as gray rather than
            // as a failure.
            Logger.log(LogLevelEnum.VERBOSE, TAG, "🔵 State: NULL -> Gray")
            Pair(Color.Gray, false)
        }
        ConnectionState.CONNECTED -> {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "🟢 State: CONNECTED -> Green")
            Pair(Color.Green, false)
        }
        // Only these two transitional states set the blink flag to true.
        ConnectionState.CONNECTING,
        ConnectionState.RECONNECTING -> {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "🟡 State: CONNECTING/RECONNECTING -> Orange (blinking)")
            Pair(Color(0xFFFFA500), true) // Orange
        }
        ConnectionState.DISCONNECTING -> {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "🟠 State: DISCONNECTING -> Orange")
            Pair(Color(0xFFFF8C00), false) // Deep orange
        }
        ConnectionState.DISCONNECTED -> {
            Logger.log(LogLevelEnum.VERBOSE, TAG, "🟠 State: DISCONNECTED -> Orange")
            Pair(Color(0xFFFF8C00), false) // Deep orange
        }
        else -> {
            // This branch catches any ConnectionState value not listed above and marks it red.
            Logger.log(LogLevelEnum.VERBOSE, TAG, "🔴 State: OTHER ($pusherState) -> Red")
            Pair(Color.Red, false)
        }
    }

    // The flag is held with remember, so it survives recomposition but not loss of this
    // composition, such as leaving DEV mode.
    var showDialog by remember { mutableStateOf(false) }

    // Observe session connection status
    val sessionConnectionState by session.connectionState.collectAsState()

    // The tap only flips showDialog; the resulting recomposition is what makes the dialog appear.
    StatusIndicator(
        color = color,
        isAnimated = shouldBlink,
        onTap = { showDialog = true },
        modifier = modifier.semantics {
            testTag = "socket_status_indicator"
            // It falls back to "Not initialized" for a null state, matching the dialog text.
            contentDescription = "Socket status: ${pusherState?.name ?: "Not initialized"}"
        }
    )

    // Both dismissing and pressing OK reset the same flag, so either path hides the dialog on the
    // next recomposition.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {},
            text = {
                Text(
                    """
                    State: ${pusherState?.name ?: "Not initialized"}
                    Session Connected: $sessionConnectionState
                    """.trimIndent()
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { showDialog = false },
                    modifier = Modifier.semantics {
                        // The test tags give UI tests stable handles for the OK button, the dialog
                        // and the indicator.
                        testTag = "button_socket_status_dialog_ok"
                        contentDescription = "Close socket status dialog"
                    }
                ) { Text("OK") }
            },
            modifier = Modifier.semantics {
                testTag = "dialog_socket_status"
                contentDescription = "Socket status details dialog"
            }
        )
    }
}
