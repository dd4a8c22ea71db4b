/*
 * Shows a maintenance notice as a white, elevated card that plugs into the status bar through
 * StatusBarProtocol. Whether it shows is held in Compose state, which starts false. Tapping the
 * close circle first sets the shared LifecycleVars.maintenanceAlertDismissed flag and then hides
 * this instance. On each composition the message, link text and link target are read from
 * LanguageConfigs. A link button appears only when both link values are present, opens through
 * LinkHandler with the Context captured during composition, and takes its colours from
 * ColorKindly.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

/**
 * Composable overlay for displaying maintenance mode alerts as a dismissible card.
 */
class MaintenanceModeView : StatusBarProtocol {
    /**
     * Fixed values exposed through StatusBarProtocol, so every instance reports the same priority
     * and identifier.
     */
    override val priority: Int = 300
    override val identifier: String = "maintenance"
    
    /**
     * Backed by mutableStateOf, so any composable that reads isVisible recomposes when it changes;
     * new instances start hidden until something sets it to true.
     */
    override var isVisible by mutableStateOf(false)

    @Composable
    override fun Content(modifier: Modifier) {
        // Read here because LocalContext.current can only be read during composition, while the
        // button's onClick lambda runs later, outside it.
        val context = LocalContext.current
        
        // The caller's modifier comes first in the chain, and the 16dp padding is applied before
        // Card draws its shape, so it acts as an outer margin around the card.
        Card(
            modifier = modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .semantics {
                    // These tags give UI tests and accessibility services a stable handle on the
                    // card.
                    testTag = "status_maintenance_mode"
                    contentDescription = "Maintenance mode notice"
                },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The 24dp padding insets the close circle, and its offset of (12, -12) pulls it back
            // out. The 24dp circle therefore spans 12dp to 36dp from the card's top and right
            // edges.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(24.dp)
            ) {
                // Close button in top-right corner
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 12.dp, y = (-12).dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF5F5F5))
                        .border(
                            width = 1.dp,
                            color = Color(0xFFD1D1D6),
                            shape = CircleShape
                        )
                        .semantics {
                            testTag = "button_maintenance_close"
                            contentDescription = "Close maintenance notice"
                        }
                        .clickable { 
                            // The dismissal is logged before and after each step. The global flag
                            // is set before the local state, so the shared value is already
                            // updated by the time this view hides.
                            Logger.log(LogLevelEnum.VERBOSE, "MaintenanceModeView", "Close button tapped")
                            // Mark the maintenance alert as dismissed globally
                            LifecycleVars.maintenanceAlertDismissed = true
                            Logger.log(LogLevelEnum.VERBOSE, "MaintenanceModeView", "maintenanceAlertDismissed set to true")
                            // Hide the overlay in this instance
                            isVisible = false
                            Logger.log(LogLevelEnum.VERBOSE, "MaintenanceModeView", "isVisible set to false")
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The 10dp icon is centred in the 24dp circle by contentAlignment, which
                    // leaves 7dp on each side.
                    Icon(
                        // Android framework drawable resource
                        painter = painterResource(17301560),
                        contentDescription = "Close",
                        modifier = Modifier.size(10.dp),
                        tint = Color.DarkGray
                    )
                }
            
                // Content
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(end = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Get text content from LanguageConfigs
                    val langConfigs = LanguageConfigs
                    // If no TextContent entry is configured, the card still shows this fixed
                    // fallback rather than an empty message.
                    val message = langConfigs.getLanguage(ItemLanguage.TextContent) ?: "Maintenance mode"
                    // Unlike the message, these two values get no fallback, and a null in either
                    // one hides the action button.
                    val customerMessage = langConfigs.getLanguage(ItemLanguage.LinkText)
                    // Because these are local vals, the null check below smart-casts both to
                    // non-null String inside the if block.
                    val actionLink = langConfigs.getLanguage(ItemLanguage.LinkLocation)
                
                    // Message text
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                
                    // Optional link button, shown only when both its text and location are configured
                    if (customerMessage != null && actionLink != null) {
                        // The onClick lambda captures context and actionLink from the current
                        // composition, so a click opens the link that was configured when the
                        // button was last composed.
                        Button(
                            onClick = {
                                LinkHandler.openLink(context, actionLink)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentHeight()
                                .semantics {
                                    // This tag and description exist only when the button is
                                    // rendered, so tests that look for it need both link values
                                    // configured.
                                    testTag = "button_maintenance_action"
                                    contentDescription = "Open maintenance link"
                                },
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                                contentColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
                            ),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            // The text colour is set explicitly to the same ColorButtonText value
                            // as the button's contentColor, so both come from the same ColorKindly
                            // lookup.
                            Text(
                                text = customerMessage,
                                color = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
                                fontSize = 15.sp
                            )
                        }
                    }
                }
            }
        }
    }

}
