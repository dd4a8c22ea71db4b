/*
 * Builds the chat screen's Material 3 top app bar and two thin wrappers that fill in its
 * parameters. CustomTopBar pulls a Session and a ChatManager from the isolated Koin context. It
 * collects the ChatManager's Pusher connection state as Compose state, so each new emission
 * recomposes the bar. The title slot shows an avatar beside the title only while the avatar URL is
 * non-empty and has not failed to load; otherwise it shows the title alone. The navigation slot
 * shows a socket status indicator in DEV mode only, followed by a back button when both an icon
 * and a click handler are supplied.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.SdkMode
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

/**
 * Top bar used by the chat screen.
 *
 * Renders an optional remote avatar, the title, an optional
 * left slot (e.g., Socket status indicator + back button), and optional trailing actions.
 * If the avatar fails to load, only the title is shown.
 */
@Composable
fun CustomTopBar(
    title: String,
    avatarUrl: String? = null,
    navigationIcon: Int? = R.drawable.kindly_ic_arrow_back,
    onNavigationClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Both lookups are wrapped in remember, so Koin is queried once when the bar enters
    // composition and the same instances are reused on every recomposition.
    val session: Session = remember { MyIsolatedKoinContext.koin.get<Session>() }
    val chatManager: ChatManager =
        remember { MyIsolatedKoinContext.koin.get<ChatManager>() }

    // ✅ Debug: Checking Chat Manager and state flow
    Logger.log(
        LogLevelEnum.DEBUG,
        "CustomTopBar",
        "📊 ChatManager instance: $chatManager"
    )
    // These debug logs sit directly in the composable body, so they are written again on every
    // recomposition, not just once.
    Logger.log(
        LogLevelEnum.DEBUG,
        "CustomTopBar",
        "📊 StateFlow reference: ${chatManager.pusherConnectionStateFlow}"
    )

    // Get dynamic connection status from ChatManager
    val pusherConnectionState by chatManager.pusherConnectionStateFlow.collectAsState()

    // ✅ Debug: Checking Socket icon display criteria
    val showSocketIndicator = session.sdkMode == SdkMode.DEV
    // The socket indicator depends only on sdkMode being DEV. The connection state is logged here
    // but does not decide whether the indicator is shown.
    Logger.log(
        LogLevelEnum.DEBUG,
        "CustomTopBar",
        "🔧 Socket Indicator Check: sdkMode=${session.sdkMode}, showIndicator=$showSocketIndicator, pusherState=$pusherConnectionState (recomposition)"
    )

    // The container colour comes from the header background theme entry; the title and icon use
    // the header text entry, so both must be set for the bar to read well.
    val colors =
        TopAppBarDefaults.topAppBarColors(containerColor = ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground))
    // The bar has three slots. The title lambda picks one of three title layouts. The navigation
    // lambda holds the indicator and the back button. Actions are passed through unchanged from
    // the caller.
    TopAppBar(
        title = {
            if (!avatarUrl.isNullOrEmpty()) {
                // This is keyed on avatarUrl, so a new non-empty URL resets it to true and is
                // requested again. Leaving the branch (an empty URL) also resets it to true.
                var success by remember(avatarUrl) { mutableStateOf(true) }
                // success starts true, so the avatar row is attempted first. If Coil reports a
                // load error, onError sets success to false and the next recomposition takes the
                // title-only branch below. For example, a URL that returns 404 leaves just the
                // title text, with no gap where the avatar was.
                if (success) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The request is built with the composition's Context and crossfades in
                        // when loaded. The image is cropped into a 28dp circle with a 0.5dp gray
                        // outline.
                        AsyncImage(
                            model = ImageRequest.Builder(
                                LocalContext.current
                            )
                                .data(avatarUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Bot Avatar",
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .border(0.5.dp, Color.Gray, CircleShape)
                                .semantics {
                                    // The test tags on the avatar, title and back button give UI
                                    // tests stable selectors. The title tag is the same in all
                                    // three title branches.
                                    testTag = "topbar_avatar"
                                    this.contentDescription = "Bot Avatar"
                                },
                            onError = { success = false },
                            contentScale = ContentScale.Crop
                        )
                        // Fixed 8dp gap between the avatar and the title; it only exists while the
                        // avatar row is shown.
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = title,
                            fontSize = 22.sp,
                            textAlign = TextAlign.Start,
                            modifier = Modifier.semantics {
                                testTag = "topbar_title"
                                contentDescription = "Chat title: $title"
                            },
                            color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                            style = TextStyle(fontFamily = FontFamily.SansSerif)
                        )
                    }
                } else {
                    // Title-only fallback after an avatar load error. Its size, colour, font and
                    // semantics match the other two title texts, so the bar looks the same apart
                    // from the missing avatar.
                    Text(
                        text = title,
                        fontSize = 22.sp,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.semantics {
                            testTag = "topbar_title"
                            contentDescription = "Chat title: $title"
                        },
                        color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                        style = TextStyle(fontFamily = FontFamily.SansSerif)
                    )
                }
            } else {
                // Used when avatarUrl is null or empty. No image request is made and no success
                // state is kept.
                Text(
                    text = title,
                    textAlign = TextAlign.Start,
                    fontSize = 22.sp,
                    modifier = Modifier.semantics {
                        testTag = "topbar_title"
                        contentDescription = "Chat title: $title"
                    },
                    color = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText),
                    style = TextStyle(fontFamily = FontFamily.SansSerif)
                )
            }
        },
        navigationIcon = {
            Row(
                modifier = Modifier.padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Debug: Checking when Socket indicator is rendered
                if (showSocketIndicator) {
                    // This log runs inside the navigation lambda, so it repeats each time the slot
                    // recomposes with a new connection state.
                    Logger.log(
                        LogLevelEnum.DEBUG,
                        "CustomTopBar",
                        "🟢 Rendering SocketStatusIndicator with pusherState=$pusherConnectionState"
                    )
                    // Receives the latest collected connection state. The 8dp end padding
                    // separates it from the back button when both are shown.
                    SocketStatusIndicator(
                        pusherState = pusherConnectionState,
                        modifier = Modifier.padding(end = 8.dp) // Space after indicator
                    )
                } else {
                    Logger.log(
                        LogLevelEnum.DEBUG,
                        "CustomTopBar",
                        "🔴 NOT rendering SocketStatusIndicator (showIndicator=false)"
                    )
                }

                // The back button needs both values to be non-null. navigationIcon has a default
                // arrow drawable, so with the defaults the click handler alone decides. Passing
                // navigationIcon = null hides the button even when a handler is given.
                if (navigationIcon != null && onNavigationClick != null) {
                    IconButton(
                        onClick = onNavigationClick,
                        modifier = Modifier.semantics {
                            testTag = "button_topbar_back"
                            this.contentDescription = "Navigate back"
                        }
                    ) {
                        // navigationIcon must be a drawable resource id, because painterResource
                        // resolves it here. It is tinted with the header text colour so it matches
                        // the title.
                        Icon(
                            painter = painterResource(id = navigationIcon),
                            contentDescription = "Navigation",
                            tint = ColorKindly.getKindlyColor(ItemColor.ColorHeaderText)
                        )
                    }
                }
            }
        },
        actions = actions,
        colors = colors
    )
}

/**
 * Simplified top bar with a back button and optional actions.
 */
@Composable
fun SimpleTopBar(
    title: String,
    onBackClick: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // Passes no avatarUrl, so the title is always shown alone. The default arrow icon plus
    // onBackClick means the back button is always present.
    CustomTopBar(
        title = title,
        onNavigationClick = onBackClick,
        actions = actions
    )
}

/**
 * Top bar for the chat entry point. Includes an optional avatar image.
 */
@Composable
fun MainChatTopBar(
    title: String,
    avatarUrl: String?,
    onBackClick: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // avatarUrl is forwarded as given. A null or empty value falls through to the title-only
    // branch, and a URL that fails to load falls back to it once the error arrives.
    CustomTopBar(
        title = title,
        avatarUrl = avatarUrl,
        onNavigationClick = onBackClick,
        actions = actions
    )
}
