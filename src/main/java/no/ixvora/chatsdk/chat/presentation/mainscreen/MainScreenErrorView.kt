/*
 * Shows a full-screen error state for when the chat's main screen fails to load: a warning icon, a
 * connection-error message, a retry button and a close button, centred in one column. The view
 * keeps no state of its own: retry is handed back to the caller through onRetry, and close
 * finishes the hosting activity. Colors are looked up from ColorKindly by ItemColor, so the icon,
 * the retry button and the cancel text share the button-background color.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun MainScreenErrorView(onRetry: () -> Unit) {
   // LocalContext can only be read during composition, so it is captured here for the close lambda
   // to use later on click.
   val context = LocalContext.current
   Column(
      modifier = Modifier
         .fillMaxSize()
         .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
         .padding(24.dp)
         .semantics {
            // UI tests find the error state by this tag, so renaming it breaks them.
            testTag = "main_error_state"
            contentDescription = "Chat failed to load"
         },
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
   ) {
      Icon(
         painter = painterResource(R.drawable.kindly_ic_warning),
         contentDescription = "Warning",
         modifier = Modifier.size(48.dp),
         tint = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
      )
      // The spacers set the visual gaps: 16 dp between icon and message, 24 dp before the buttons.
      Spacer(modifier = Modifier.height(16.dp))
      Text(
         text = stringResource(R.string.error_connection),
         fontSize = 16.sp,
         textAlign = TextAlign.Center
      )
      Spacer(modifier = Modifier.height(24.dp))
      // onRetry is passed straight through, so what a retry does depends entirely on the caller.
      Button(
         onClick = onRetry,
         modifier = Modifier.semantics {
            testTag = "button_main_error_retry"
            contentDescription = "Retry"
         },
         colors = ButtonDefaults.buttonColors(
            containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
         )
      ) {
         // The label is always white, whatever the button-background color is.
         Text(text = "Retry", color = Color.White)
      }
      // Closes the chat only when hosted by the SDK's own activity
      TextButton(
         onClick = { (context as? ChatSDKActivity)?.finish() },
         modifier = Modifier.semantics {
            // Both buttons carry their own test tags, so tests can click retry and close
            // separately.
            testTag = "button_main_error_close"
            contentDescription = "Close chat"
         }
      ) {
         Text(
            text = stringResource(R.string.cancel),
            color = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
         )
      }
   }
}
