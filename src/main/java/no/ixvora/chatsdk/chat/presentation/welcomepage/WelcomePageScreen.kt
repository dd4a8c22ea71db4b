/*
 * Two composables draw a welcome page that appears before a chat starts. Each page has a 120 dp
 * header with an optional picture, a close button and a language dropdown. Below that sits a
 * scrollable, centred title with an HTML description, and at the bottom an action area.
 * WelcomePageContent stacks these parts in a Column, takes its colours from the caller and can
 * hide the header. WelcomePageScreen picks its own colours from theme state and layers the parts
 * in a Box, padding the content by the header height. Both look up each text by the current
 * language code, then "en", then a fixed default. Both set LifecycleVars flags before calling
 * onStartChat.
 */
package no.ixvora.chatsdk.chat.presentation.welcomepage

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.compliancebanner.ComplianceContentView
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.ComplianceSettingsForLanguageSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.ComplianceSettingsSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.WelcomePageDataSDK

/**
 * The caller passes in the colours and callbacks. Because the layout is a vertical Column, the
 * middle Box's weight(1f) takes the height left after the header and the action area, so the
 * action area sits at the bottom without explicit alignment.
 */
@Composable
fun WelcomePageContent(
    welcomePageData: WelcomePageDataSDK,
    languages: List<Pair<String, String>>,
    currentLanguageCode: String,
    mainBackground: Color,
    textColor: Color,
    onLanguageChange: (String) -> Unit,
    onStartChat: () -> Unit,
    onClose: () -> Unit,
    showHeader: Boolean = true
) {
    val settings: CacheSettings = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get()
    // Compliance settings come from the settings response cached on LifecycleVars. While that
    // response or its complianceSettings is null, every derived value below is null or false, and
    // the plain start button is shown.
    val complianceSettings: ComplianceSettingsSDK? =
        LifecycleVars.settingsResponse?.settings?.complianceSettings
    // Uses the settings for the current language, or else the "en" entry. Example: code "nb" has
    // no entry and "en" has enabled=true, so the English compliance settings are shown. If neither
    // entry exists, compliance counts as off.
    val complianceContentSettings: ComplianceSettingsForLanguageSDK? =
        complianceSettings?.languageSettings?.get(currentLanguageCode) ?: complianceSettings?.languageSettings?.get("en")
    // Comparing with true turns a missing settings object or a missing flag into false, not null.
    val isCompliance = complianceContentSettings?.enabled == true
    // requireAgreement decides two things later: whether the start-button text may replace the
    // compliance button label, and whether accepting posts a compliance system message.
    val complianceRequired = complianceContentSettings?.requireAgreement == true

    var complianceAccepted by remember { mutableStateOf(false) }
    // This local flag opens and closes the dropdown. remember keeps it across recompositions but
    // not across a configuration change, so a rotated screen shows the menu closed.
    var showLanguageMenu by remember { mutableStateOf(false) }
    // The label on the language button. It falls back to "English" whenever currentLanguageCode is
    // not among the pairs, whatever that code actually is.
    val currentLanguageName = languages.find { it.first == currentLanguageCode }?.second ?: "English"

    // The header tint is derived from the header background, so the close icon, language icon and
    // label stay readable over it.
    val kindlyHeaderBackground = ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground)
    val headerTextColor = ColorUtils.readableTextColor(kindlyHeaderBackground)

    // The header has a fixed 120 dp, the action area takes its natural height, and the weighted
    // middle area fills whatever is left between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(mainBackground),
        verticalArrangement = Arrangement.Top
    ) {
        // With showHeader false, the header, close button and language selector are all left out.
        // The middle area then gets 24 dp of top padding so the text does not touch the screen
        // edge.
        if (showHeader) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(kindlyHeaderBackground)
            ) {
                // Background image if available
                if (welcomePageData.type?.uppercase() == "PICTURE" && !welcomePageData.image.isNullOrEmpty()) {
                    // The picture is drawn only when type equals "PICTURE" in any letter case and
                    // the image string is non-empty. Otherwise the header is a plain colour band.
                    // Crop fills the box, and the 8 dp bottom padding leaves a strip of header
                    // colour under the picture.
                    AsyncImage(
                        model = welcomePageData.image,
                        contentDescription = "Welcome background",
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .padding(bottom = 8.dp),
                        contentScale = ContentScale.Crop
                    )
                }

                // Close button overlay
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        tint = headerTextColor
                    )
                }

                // Language selector overlay
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                ) {
                    // Tapping only sets local state. The DropdownMenu in the same Box reads that
                    // state, so it opens anchored next to this button.
                    Button(
                        onClick = { showLanguageMenu = true },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = headerTextColor.copy(alpha = 0.2f)
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "Language",
                            modifier = Modifier.size(20.dp),
                            tint = headerTextColor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(currentLanguageName, color = headerTextColor)
                    }

                    // Language dropdown menu
                    DropdownMenu(
                        expanded = showLanguageMenu,
                        onDismissRequest = { showLanguageMenu = false }
                    ) {
                        // Picking an entry reports its code and closes the menu. The label and
                        // texts change only when the caller recomposes this function with a new
                        // currentLanguageCode.
                        languages.forEach { (code, name) ->
                            DropdownMenuItem(
                                onClick = {
                                    onLanguageChange(code)
                                    showLanguageMenu = false
                                }
                            ) {
                                Text(name)
                            }
                        }
                    }
                }
            }
        }

        // Main content area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 24.dp)
                .padding(top = if (showHeader) 0.dp else 24.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.weight(1f))

                // Header text
                val headerText = welcomePageData.header?.get(currentLanguageCode)
                    ?: welcomePageData.header?.get("en")
                    ?: "Hi, welcome to our chatbot!"

                // Example of the lookup: header = {"en": "Hello"} with code "de" gives "Hello". A
                // null header map gives the built-in greeting.
                Text(
                    text = headerText,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Text content
                val descriptionHtml = welcomePageData.text?.get(currentLanguageCode)
                    ?: welcomePageData.text?.get("en")
                    ?: "Our chatbot is trained to answer questions about our product."

                // A classic TextView is hosted here because the description is HTML and its links
                // must be tappable, which LinkMovementMethod provides. factory runs once per view.
                // update runs after it and again when descriptionHtml or textColor change, so the
                // colour set there replaces the black set in factory.
                AndroidView(
                    factory = { context ->
                        TextView(context).apply {
                            setTextColor(android.graphics.Color.BLACK)
                            movementMethod = LinkMovementMethod.getInstance() // enable clickable links
                        }
                    },
                    update = { textView ->
                        val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            HtmlCompat.fromHtml(descriptionHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        } else {
                            Html.fromHtml(descriptionHtml)
                        }

                        textView.text = spanned
                        textView.setTextColor(textColor.toArgb())
                        textView.textSize = 18f
                        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                )

                Spacer(modifier = Modifier.weight(1f))
            }
        }

        // Start button
        if (isCompliance) {
            // The compliance area gets a slightly shaded version of the page background, which
            // sets it apart from the content above it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ColorUtils.generateSubtleShade(mainBackground))
                    .padding(horizontal = 24.dp)
                    .padding(top = 16.dp)
            ) {
                // This lookup has no fixed default. With no start-button text, null is passed and
                // the label comes from ComplianceContentView. When agreement is required, the
                // override is always null.
                val startButtonText = welcomePageData.startButton?.get(currentLanguageCode)
                    ?: welcomePageData.startButton?.get("en")
                // Inside onAccept, the order is: set the flags, optionally post the system
                // message, then call onStartChat. So the caller already sees hasAcceptedCompliance
                // and hasShownWelcomePage as true when it reacts to onStartChat.
                ComplianceContentView(
                    languageSettings = complianceContentSettings,
                    currentLanguageCode = currentLanguageCode,
                    textColor = textColor,
                    buttonTextOverride = if (!complianceRequired) startButtonText else null,
                    onAccept = {
                        complianceAccepted = true
                        LifecycleVars.hasAcceptedCompliance = true
                        LifecycleVars.hasShownWelcomePage = true
                        LifecycleVars.hasShownComplianceBanner = true
                        if (complianceRequired) {
                            // The ChatViewModel is fetched from the isolated Koin context only
                            // when the button is tapped, and only when agreement is required. An
                            // optional acceptance posts no message.
                            KoinServiceLocator.koinOf(MyIsolatedKoinContext).get<ChatViewModel>()
                                .addComplianceSystemMessage(true)
                        }
                        onStartChat()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            // Start button (if not using compliance content view)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 0.dp)
            ) {
                // The fixed "Start chat" default means the button label is never null on this
                // path.
                val buttonText = welcomePageData.startButton?.get(currentLanguageCode)
                    ?: welcomePageData.startButton?.get("en")
                    ?: "Start chat"

                // This path sets only hasShownWelcomePage. The compliance flags stay as they were,
                // because no agreement was offered.
                Button(
                    onClick = {
                        LifecycleVars.hasShownWelcomePage = true
                        onStartChat()
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // The label colour is picked for contrast against the themed button
                    // background, the same way the header tint is picked.
                    Text(
                        text = buttonText,
                        color = ColorUtils.readableTextColor(ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Full-screen variant that works out its own colours and always shows the header. Its parts are
 * layered in a Box instead of stacked in a Column. The content Box fills the whole screen below a
 * 120 dp top padding, and the action area is drawn last at the bottom, over the lower part of that
 * content.
 */
@Composable
fun WelcomePageScreen(
    welcomePageData: WelcomePageDataSDK,
    languages: List<Pair<String, String>>,
    currentLanguageCode: String,
    onLanguageChange: (String) -> Unit,
    onStartChat: () -> Unit,
    onClose: () -> Unit
) {
    // Background choice: a user or API theme wins, then system dark mode, then white. Example: no
    // theme and dark mode on gives the fixed dark colour; no theme and light mode gives white.
    val isSystemInDarkTheme = isSystemInDarkTheme()
    val hasUserTheme = ThemeManager.hasUserTheme()
    val hasAPITheme = ThemeManager.hasAPITheme()

    // Determine background color based on theme
    val mainBackground = when {
        hasUserTheme || hasAPITheme -> ColorKindly.getKindlyColor(ItemColor.ColorBackground)
        isSystemInDarkTheme -> Color(0xFF121212)
        else -> Color.White
    }

    // The header colours are worked out the same way as in WelcomePageContent, independent of
    // mainBackground.
    val kindlyHeaderBackground = ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground)
    val headerTextColor = ColorUtils.readableTextColor(kindlyHeaderBackground)

    // Determine text color based on background
    val textColor = ColorUtils.readableTextColor(mainBackground)

    // The menu state, language label and compliance lookup below repeat those in
    // WelcomePageContent. A change to the fallback rules has to be made in both functions.
    var showLanguageMenu by remember { mutableStateOf(false) }
    val currentLanguageName = languages.find { it.first == currentLanguageCode }?.second ?: "English"
    val settings: CacheSettings = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get()
    val complianceSettings: ComplianceSettingsSDK? =
        LifecycleVars.settingsResponse?.settings?.complianceSettings
    val complianceContentSettings: ComplianceSettingsForLanguageSDK? =
        complianceSettings?.languageSettings?.get(currentLanguageCode) ?: complianceSettings?.languageSettings?.get("en")
    val isCompliance = complianceContentSettings?.enabled == true
    val complianceRequired = complianceContentSettings?.requireAgreement == true

    var complianceAccepted by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(mainBackground)
    ) {
        // This header sits at the top of the outer Box. Its 120 dp height matches the top padding
        // of the content Box further down, so changing one without the other makes them overlap or
        // leaves a gap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .background(kindlyHeaderBackground)
                .align(Alignment.TopCenter)
        ) {
            // Background image if available
            if (welcomePageData.type?.uppercase() == "PICTURE" && !welcomePageData.image.isNullOrEmpty()) {
                AsyncImage(
                    model = welcomePageData.image,
                    contentDescription = "Welcome background",
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .padding(bottom = 8.dp),
                    contentScale = ContentScale.Crop
                )
            }

            // Close button overlay
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(16.dp)
                    .semantics { role = Role.Button }
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    tint = headerTextColor
                )
            }

            // Language selector overlay
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) {
                // Same behaviour as the selector in WelcomePageContent: tapping only opens the
                // menu, and picking an item reports the code to the caller.
                Button(
                    onClick = { showLanguageMenu = true },
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = headerTextColor.copy(alpha = 0.2f)
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = "Language",
                        modifier = Modifier.size(20.dp),
                        tint = headerTextColor
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(currentLanguageName, color = headerTextColor)
                }

                // Language dropdown menu
                DropdownMenu(
                    expanded = showLanguageMenu,
                    onDismissRequest = { showLanguageMenu = false }
                ) {
                    languages.forEach { (code, name) ->
                        DropdownMenuItem(
                            onClick = {
                                onLanguageChange(code)
                                showLanguageMenu = false
                            }
                        ) {
                            Text(name)
                        }
                    }
                }
            }
        }

        // Main content area
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .padding(top = 120.dp)
        ) {
            // The title and description scroll inside this Column when they are taller than the
            // space below the header.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.weight(1f))

                // Header text
                val headerText = welcomePageData.header?.get(currentLanguageCode)
                    ?: welcomePageData.header?.get("en")
                    ?: "Hi, welcome to our chatbot!"

                Text(
                    text = headerText,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = textColor,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Text content
                val descriptionHtml = welcomePageData.text?.get(currentLanguageCode)
                    ?: welcomePageData.text?.get("en")
                    ?: "Our chatbot is trained to answer questions about our product."

                // The same HTML TextView bridge as in WelcomePageContent. update re-applies text,
                // colour, size and centring whenever descriptionHtml or textColor change.
                AndroidView(
                    factory = { context ->
                        TextView(context).apply {
                            setTextColor(android.graphics.Color.BLACK)
                            movementMethod = LinkMovementMethod.getInstance() // enable clickable links
                        }
                    },
                    update = { textView ->
                        val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            HtmlCompat.fromHtml(descriptionHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        } else {
                            Html.fromHtml(descriptionHtml)
                        }

                        textView.text = spanned
                        textView.setTextColor(textColor.toArgb())
                        textView.textSize = 18f
                        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                )

                Spacer(modifier = Modifier.weight(1f))
            }
        }

        // Start button
        if (isCompliance) {
            // The compliance area is aligned to the bottom of the outer Box rather than placed
            // after the content, so it covers the lower part of the content area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(ColorUtils.generateSubtleShade(mainBackground))
                    .padding(horizontal = 24.dp)
                    .padding(top = 16.dp)
            ) {
                // When agreement is required, or no start-button text resolves, null is passed and
                // the compliance view keeps its own button label.
                val startButtonText = welcomePageData.startButton?.get(currentLanguageCode)
                    ?: welcomePageData.startButton?.get("en")
                // The same accept sequence as in WelcomePageContent, with debug logging between
                // the steps: set the flags, post the system message if agreement is required, then
                // call onStartChat.
                ComplianceContentView(
                    languageSettings = complianceContentSettings,
                    currentLanguageCode = currentLanguageCode,
                    textColor = textColor,
                    buttonTextOverride = if (!complianceRequired) startButtonText else null,
                    onAccept = {
                        Logger.log(
                            LogLevelEnum.DEBUG, "WelcomePageScreen",
                            "\ud83c\udfaf Compliance button clicked in welcome page!"
                        )
                        complianceAccepted = true
                        Logger.log(
                            LogLevelEnum.DEBUG, "WelcomePageScreen",
                            "\ud83d\udcdd Setting lifecycle vars: hasAcceptedCompliance=true, hasShownWelcomePage=true, hasShownComplianceBanner=true"
                        )
                        LifecycleVars.hasAcceptedCompliance = true
                        LifecycleVars.hasShownWelcomePage = true
                        LifecycleVars.hasShownComplianceBanner = true
                        if (complianceRequired) {
                            Logger.log(
                                LogLevelEnum.DEBUG, "WelcomePageScreen",
                                "\ud83d\udce8 Adding compliance system message (isAcceptance=true, required=true)"
                            )
                            // The view model is resolved only at tap time and only for required
                            // agreement. The optional case logs that it skips the message.
                            KoinServiceLocator.koinOf(MyIsolatedKoinContext).get<ChatViewModel>()
                                .addComplianceSystemMessage(true)
                            Logger.log(LogLevelEnum.DEBUG, "WelcomePageScreen", "\u2705 Compliance system message added")
                        } else {
                            Logger.log(
                                LogLevelEnum.DEBUG, "WelcomePageScreen",
                                "\u2139\ufe0f Skipping system message (compliance optional in welcome page)"
                            )
                        }
                        Logger.log(
                            LogLevelEnum.DEBUG, "WelcomePageScreen",
                            "\ud83d\udeaa About to call onStartChat() to dismiss welcome page"
                        )
                        onStartChat()
                        Logger.log(LogLevelEnum.DEBUG, "WelcomePageScreen", "\u2705 onStartChat() completed")
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            // Start button (if not using compliance content view)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 0.dp)
            ) {
                // The fixed "Start chat" default keeps the label non-null, just as in the other
                // function.
                val buttonText = welcomePageData.startButton?.get(currentLanguageCode)
                    ?: welcomePageData.startButton?.get("en")
                    ?: "Start chat"

                // Like the plain path above, this marks only the welcome page as shown before
                // handing control to the caller.
                Button(
                    onClick = {
                        LifecycleVars.hasShownWelcomePage = true
                        onStartChat()
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(
                        text = buttonText,
                        color = ColorUtils.readableTextColor(ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
