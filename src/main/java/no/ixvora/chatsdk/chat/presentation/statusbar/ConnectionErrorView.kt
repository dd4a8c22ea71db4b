/*
 * Draws a red connection-error banner for the chat status bar. It shows a warning icon, an error
 * message, and two buttons: one to retry and one to cancel. Retry looks up the ChatViewModel in
 * the isolated Koin context and calls initializeChat on it. Cancel finishes the hosting activity,
 * but only when that activity is a ChatSDKActivity. The view's priority and identifier never
 * change, and its visibility is Compose state that code outside this class switches on and off.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.obfuscated.SemanticsTagHelper

class ConnectionErrorView : StatusBarProtocol {
    /**
     * The same value for every instance, and nothing in this class changes it.
     */
    override val priority: Int = 200

    /**
     * This key is kept apart from the semantics tag "status_connection_error" used below, so
     * changing one does not change the other.
     */
    override val identifier: String = "connection_error"

    /**
     * Backed by Compose state so that setting isVisible recomposes any composable that reads it.
     * This view never sets it itself.
     */
    override var isVisible: Boolean by mutableStateOf(false)

    @Composable
    override fun Content(modifier: Modifier) {
        // The context is read here, during composition, because the Cancel onClick lambda runs
        // outside composition, where LocalContext.current cannot be read.
        val context = LocalContext.current
        // The caller's modifier is applied first, and the background comes before the padding.
        // This way the red colour also fills the 16dp padded border around the content.
        Column(
            modifier =
                modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFF5252))
                    .padding(16.dp)
                    .semantics {
                        // The semantics receiver is passed in three argument positions, along with
                        // the tag string and a readable description.
                        SemanticsTagHelper.applyTestTagAndDescription(this, this, "status_connection_error", this, "Connection error status bar")
                    },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The padding comes after size, so the 8dp gap sits inside the 20dp box. That
                // leaves the icon drawn about 12dp wide, followed by 8dp of space before the text.
                Icon(
                    painter = painterResource(id = R.drawable.kindly_ic_warning),
                    contentDescription = "Warning",
                    modifier =
                        Modifier
                            .size(20.dp)
                            .padding(end = 8.dp),
                    tint = Color.White,
                )
                Text(
                    text = stringResource(id = R.string.error_connection),
                    color = Color.White,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Both buttons have weight 1f, so they split the row evenly after the 16dp gap. For
            // example, a 360dp row gives each button (360 - 16) / 2 = 172dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
            ) {
                // ChatViewModel is resolved from the isolated Koin context on each click, not when
                // the view is composed. So the current binding is used at the moment the user taps
                // Retry.
                Button(
                    onClick = {
                        MyIsolatedKoinContext.koin.get<ChatViewModel>().initializeChat()
                    },
                    modifier = Modifier.weight(1f).semantics { SemanticsTagHelper.applyTestTagAndDescription(this, this, "button_connection_retry", this, "Retry connection") },
                    colors = ButtonDefaults.buttonColors(containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)),
                ) {
                    Text(
                        text = "Retry",
                        color = Color.White,
                    )
                }
                // The as? cast yields null for any context that is not a ChatSDKActivity. In that
                // case the click does nothing and leaves the screen open.
                TextButton(
                    onClick = {
                        (context as? ChatSDKActivity)?.finish()
                    },
                    modifier = Modifier.weight(1f).semantics { SemanticsTagHelper.applyTestTagAndDescription(this, this, "button_connection_cancel", this, "Cancel and close chat") },
                ) {
                    Text(
                        text = stringResource(id = R.string.cancel),
                        color = Color.White,
                    )
                }
            }
        }
    }

    /**
     * These lifecycle overrides only delegate to the protocol defaults and add no behaviour of
     * their own.
     */
    override fun onWillShow() {
        super.onWillShow()
    }

    override fun onDidShow() {
        super.onDidShow()
    }

    override fun onWillHide() {
        super.onWillHide()
    }

    override fun onDidHide() {
        super.onDidHide()
    }
}
