/*
 * Holds one composable lambda that draws the share icon tinted with the header text color;
 * getLambda returns the same instance on every call.
 */
package no.ixvora.chatsdk.chat.presentation.downloadpreview

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

internal object ComposableSingletonsDownloadPreviewScreen {
    /**
     * The tint is looked up through ColorKindly each time the lambda is composed, not once when
     * the field is created.
     */
    private val lambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.kindly_ic_share),
            contentDescription = "Share",
            tint = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText)
        )
    }

        fun getLambda() = lambda
    }
