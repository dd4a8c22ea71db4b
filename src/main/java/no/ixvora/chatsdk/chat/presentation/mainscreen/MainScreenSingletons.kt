/*
 * Provides shared composable lambdas for the main screen: snackbar content and two header icons.
 * Both icons take their tint from the configured header text colour.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

object MainScreenSingletons {
    /**
     * Renders each SnackbarData with the default Material 3 Snackbar.
     */
    val lambda1: @Composable (SnackbarData) -> Unit = { Snackbar(it) }

    /**
     * The back arrow has the content description "BackIcon", so accessibility services can
     * announce it.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.kindly_ic_arrow_back), "BackIcon", tint = ColorKindly.getKindlyColor(
            ItemColor.ColorHeaderText
        )
        )
    }

    /**
     * Passes a null content description, so Compose treats this overflow icon as decorative.
     */
    val lambda3: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.kindly_ic_more_vert), null, tint = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText))
    }
}
