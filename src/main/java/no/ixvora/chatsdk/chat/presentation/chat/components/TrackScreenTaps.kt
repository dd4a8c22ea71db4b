/*
 * Records the position of a tap in the chat screen as a metric. The coordinates come from the
 * pointer change of the awaited down event, and the screen size is passed in as floats and
 * truncated to whole numbers before MetricsService receives it.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

/**
 * Extension function to automatically track screen taps using Android Compose gesture detection
 */
internal suspend fun AwaitPointerEventScope.trackScreenTaps(
    screenWidth: Float,
    screenHeight: Float
) {
    val event = awaitFirstDown()
    
    // Extract coordinates from the PointerInputChange
    
    val x = event.position.x
    // A size of 1080.7 by 2400.2 is sent as 1080 by 2400.
    val y = event.position.y
                    
    // Track the tap using the MetricsService
    MetricsService.trackScreenTap(
        screenName = "chat", 
        x = x,
        y = y,
        screenWidth = screenWidth.toInt(),
        screenHeight = screenHeight.toInt()
    )
}
