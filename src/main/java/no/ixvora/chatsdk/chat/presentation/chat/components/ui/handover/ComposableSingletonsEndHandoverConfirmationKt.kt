/*
 * Supplies the two button labels of the end-handover confirmation as composable lambdas with a
 * RowScope receiver, stored as vals of a single object so each is built once. The cancel label
 * reads a string resource. The end label gets its text from LanguageConfigs, with
 * R.string.end_human_chat also passed in. Each label gets its text color from
 * ColorUtils.readableTextColor, given a background color.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.handover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

internal object ComposableSingletonsEndHandoverConfirmationKt {
    // Label of the cancel button
    internal val `lambda$1344220069`: @Composable RowScope.() -> Unit = {
        val cancelText = LocalContext.current.getString(R.string.cancel)
        Text(
            text = cancelText,
            color = ColorUtils.readableTextColor(Color.LightGray)
        )
    }

    // Label of the end handover button
    internal val `lambda$412089884`: @Composable RowScope.() -> Unit = {
        val kindlyColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
        Text(
            text = LanguageConfigs.getLanguage(
                LocalContext.current,
                ItemLanguage.UserEndHandoverButtonText,
                R.string.end_human_chat
            ),
            color = ColorUtils.readableTextColor(kindlyColor)
        )
    }
}
