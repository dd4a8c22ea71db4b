/*
 * Suspends until the first pointer press, then reports where it landed and the screen size to the
 * metrics service as a tap on the chat screen.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import no.ixvora.chatsdk.chat.core.metrics.MetricsService

private suspend fun AwaitPointerEventScope.awaitAndTrackScreenTap(
    screenWidth: Float,
    screenHeight: Float
) {
    val pointerEvent = awaitFirstDown()
    val position = pointerEvent.position
    // Screen sizes are cut to whole numbers by toInt, so 411.7 becomes 411, while x and y stay as
    // floats.
    MetricsService.trackScreenTap(
        screenName = "chat",
        x = position.x,
        y = position.y,
        screenWidth = screenWidth.toInt(),
        screenHeight = screenHeight.toInt()
    )
}
