/*
 * Reports a tap on the settings screen to MetricsService, called once per gesture, sending the
 * touch position together with the screen size.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

internal class SettingsScreenTapGesture(
    private val screenWidth: Float,
    private val screenHeight: Float
) : suspend (AwaitPointerEventScope) -> Unit {
    override suspend fun invoke(scope: AwaitPointerEventScope) {
        // The tap is tracked at the position of the down event
        val up2 = scope.awaitFirstDown()
        val position = up2.position
        // The float sizes are truncated to Int, so 1079.6 becomes 1079, while the position is
        // passed as float pixels.
        MetricsService.trackScreenTap(
            "settings",
            position.x,
            position.y,
            screenWidth.toInt(),
            screenHeight.toInt()
        )
    }
}
