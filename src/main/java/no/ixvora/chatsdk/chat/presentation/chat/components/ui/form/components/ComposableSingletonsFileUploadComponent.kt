/*
 * Holds one composable lambda that draws a 16dp red "Remove file" icon from a framework drawable.
 * It is a @JvmField on an object, so every caller reuses the same lambda instance and no new one
 * is created on each composition.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFileUploadComponent {
    @JvmField
    val lambda1: @Composable () -> Unit = {
        Icon(
            // framework drawable resource id
            painter = painterResource(id = 17301564),
            contentDescription = "Remove file",
            modifier = Modifier.size(16.dp),
            tint = Color.Red
        )
    }
}
