/*
 * Wraps the screen size in a pointer-input handler that passes each gesture on the settings screen
 * to SettingsScreenTapGesture, which reports the tap.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

private class SettingsScreenPointerInput(
    private val screenWidth: Float,
    private val screenHeight: Float
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture(SettingsScreenTapGesture(screenWidth, screenHeight))
    }
}
