/*
 * Wraps content in MaterialTheme, replacing only bodyLarge with a TextStyle whose single set
 * attribute is the IbmPlexSans font family.
 */
package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

@Composable
fun KindlyTheme(
    content: @Composable () -> Unit

) {

    MaterialTheme(
        typography = Typography(
            bodyLarge = TextStyle(
                fontFamily = IbmPlexSans,
            )
        ),
        content = content
    )
}
