/*
 * Shows a full-width yellow warning strip with an icon and an offline message, as one status-bar
 * entry under StatusBarProtocol. Visibility lives in Compose state, so setting isVisible from
 * outside recomposes any composable that reads it. Content only draws the strip; it does not check
 * it.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.R

class NoInternetView :
    StatusBarProtocol {
    override val priority: Int = 0
    override val identifier: String = "no_internet"

    /**
     * Backing isVisible with mutableStateOf lets Compose track reads of the flag, so a plain
     * Boolean field here would not trigger recomposition when it changes.
     */
    private val isVisibleState = mutableStateOf(false)
    override var isVisible: Boolean
        get() = isVisibleState.value
        set(value) { isVisibleState.value = value }

    @Composable
    override fun Content(modifier: Modifier) {
        // The strip is at least 44dp tall but grows with wrapped text: two 18sp lines plus 10dp
        // padding top and bottom give about 56dp at default font scale.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .defaultMinSize(minHeight = 44.dp)
                .background(Color(0xFFF9EF94))
                .semantics {
                    // Tests can find the strip by this tag, and screen readers announce the whole
                    // warning through this description.
                    testTag = "status_no_internet"
                    contentDescription = "No internet connection warning"
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.kindly_icon_no_connection),
                    contentDescription = "No connection",
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(10.dp))
                // Weight gives the text only the width left after the 20dp icon and 10dp spacer,
                // so long messages wrap onto extra lines instead of overflowing the row.
                Text(
                    modifier = Modifier.weight(1f),
                    text = "You seem to be offline, please check your internet connection",
                    color = Color.Black.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}
