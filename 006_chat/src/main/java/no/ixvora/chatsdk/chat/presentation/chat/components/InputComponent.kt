/*
 * Builds a chat message composer in Compose: a rounded multi-line text field with an optional
 * character counter, a send button that appears once the text is non-blank, and an attach button
 * that opens an action sheet of sources. Input holds the composer state and owns every
 * activity-result launcher, while UserInputText draws the field and reports focus changes and the
 * keyboard send action back up. Each edit passes through clampToLimit before it is stored, so the
 * text stays within the limit resolved from the chat bubble settings. Picked or captured URIs
 * reach onImageSelected one at a time; the camera path checks or requests permission, then
 * openCamera creates a temp file URI, stores it in tempImageUri and starts the capture.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.testTag
import java.io.File
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetDialog
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetItem
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

/**
 * Custom semantics key that publishes whether the keyboard counts as shown, so tests can read it
 * from the input container's semantics node.
 */
private val KeyboardShownKey = SemanticsPropertyKey<Boolean>("KeyboardShownKey")
/**
 * Delegated property that writes KeyboardShownKey inside a semantics block; UserInputText sets it
 * from its keyboardShown parameter.
 */
private var SemanticsPropertyReceiver.keyboardShownProperty by KeyboardShownKey

/**
 * Stateful composer: owns text, focus, selector and attachment-sheet state, and wires the
 * launchers to the attachment sheet items.
 */
@Composable
fun Input(
    onSend: (String) -> Unit,
    onResetScroll: () -> Unit = {},
    onImageSelected: ((Uri) -> Unit)? = null,
    showAttach: Boolean = false,
    // Extra bottom padding added below the composer.
    bottomInset: Dp = 0.dp,
) {
    // Only the selector and camera URI are saveable. The text, focus and sheet flag live in plain
    // remember, so they reset when the activity is recreated.
    var selector by rememberSaveable { mutableStateOf(InputSelector.NONE) }
    // A TextFieldValue rather than a String, so clampToLimit can compare the old and new values
    // and place the cursor after the fitted text.
    var textState by remember { mutableStateOf(TextFieldValue()) }
    var focused by remember { mutableStateOf(false) }
    var showAttachmentSheet by remember { mutableStateOf(false) }
    // Saveable so the URI stored just before launching capture is still readable in the result
    // callback if the activity is recreated while the camera is open.
    var tempImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    // Read once when Input enters composition; later changes to the SDK config are not picked up
    // while it stays on screen.
    val config = remember { SDKDependencies.kindlySDKConfig }
    val enableCamera = config.allowCameraAccess
    val enablePhotoLibrary = config.allowPhotoLibraryAccess

    // Optional input character limit from the chat bubble settings (see InputLimit).
    val bubble = LifecycleVars.settingsResponse?.chatBubble
    // Recomputed on every recomposition from the current settings; a null result means no limit,
    // which both clampToLimit and UserInputText treat as unlimited.
    val inputLimit = InputLimit.resolve(bubble?.inputLimitEnabled, bubble?.inputLimit)

    // The picker lets the user choose up to this many images in one go.
    val maxImages = 5
    val pickMultipleImagesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxImages),
    ) { uris: List<Uri> ->
        Logger.log(LogLevelEnum.DEBUG, "InputComponent", "Gallery picker returned ${uris.size} URIs")
        // Each URI is forwarded separately in the order the picker returns them; a cancelled pick
        // yields an empty list, so nothing is called.
        uris.forEachIndexed { index, uri ->
            Logger.log(LogLevelEnum.DEBUG, "InputComponent", "Processing URI ${index + 1}/${uris.size}: $uri")
            // Without an onImageSelected callback the picked URIs are logged and then dropped.
            onImageSelected?.invoke(uri)
        }
    }

    val pickDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null && onImageSelected != null) {
            // A cancelled document pick returns null and is ignored without any message.
            onImageSelected.invoke(uri)
        }
    }

    // Writes the photo into the URI given at launch and reports only a success flag, which is why
    // the URI must already be held in tempImageUri.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success && tempImageUri != null) {
            // tempImageUri was set by openCamera through onUriReady before the launch, so it
            // points at the file the camera just wrote.
            onImageSelected?.invoke(tempImageUri!!)
        } else {
            // A cancelled capture also reports false, so it shows this toast as well.
            Toast.makeText(context, "Failed to capture image", Toast.LENGTH_LONG).show()
        }
    }

    // Used only when the camera item finds the permission not yet granted; on grant it continues
    // down the same openCamera path as the direct case.
    val requestCameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            openCamera(context, takePictureLauncher) { uri -> tempImageUri = uri }
        } else {
            Toast.makeText(context, "Camera permission is required to take pictures", Toast.LENGTH_LONG).show()
        }
    }

    // End padding drops to 0 while there is text so the send button sits at the edge; bottomInset
    // is added on top of the base 16dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
            .padding(start = 16.dp, top = 10.dp, end = if (textState.text.isNotBlank()) 0.dp else 20.dp, bottom = 16.dp + bottomInset)
            .defaultMinSize(minHeight = 36.dp)
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Children align to the top so the field can grow to several lines while the side buttons
        // are pinned to the bottom through their own align.
        Row(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            verticalAlignment = Alignment.Top
        ) {
            // The attach button shows only while the field is blank, so it and the send button
            // never appear together.
            if (showAttach && textState.text.isBlank()) {
                Column(
                    modifier = Modifier
                        .wrapContentSize()
                        .align(Alignment.Bottom),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Tapping opens the attachment sheet composed below the column rather than
                    // launching a picker directly.
                    IconButton(
                        onClick = { showAttachmentSheet = true },
                        modifier = Modifier.height(34.dp).width(34.dp).semantics {
                            testTag = "button_attach_file"
                            contentDescription = "Attach file"
                        },
                    ) {
                    }
                }
            }

            // Weight 8 against the send column's weight 1, both non-filling, so the field takes
            // most of the row width.
            Column(
                modifier = Modifier
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        color = ColorKindly.getKindlyColor(ItemColor.ColorInputBackground)
                    )
                    .weight(8f, false)
            ) {
                // Every change is clamped against the current textState before it is stored, so
                // over-limit input never reaches state.
                UserInputText(
                    value = textState,
                    onValueChange = { newValue -> textState = clampToLimit(textState, newValue, inputLimit) },
                    maxLength = inputLimit,
                    keyboardShown = selector == InputSelector.NONE && focused,
                    onFocusChanged = { focusState ->
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "🎯 onTextFieldFocused called: focused=$focusState")
                        if (focusState) {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   ✅ text field gained focus, calling resetScroll()")
                            // Focusing the field resets the selector to NONE, which makes
                            // keyboardShown true while focus holds.
                            selector = InputSelector.NONE
                            onResetScroll()
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   ❌ text field lost focus")
                        }
                        focused = focusState
                    },
                    focused = focused,
                    onSend = {
                        if (textState.text.isNotBlank()) {
                            // The keyboard send path sends only non-blank text, then clears the
                            // field and resets the scroll.
                            onSend(textState.text)
                            textState = TextFieldValue()
                            onResetScroll()
                        }
                    }
                )
            }

            // Shown only while the text is non-blank, so its click handler below can send without
            // re-checking.
            if (textState.text.isNotBlank()) {
                Column(
                    modifier = Modifier.weight(1f, false).wrapContentSize().align(Alignment.Bottom),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same steps as the keyboard send path: haptic, send the raw text, clear the
                    // field, reset scroll.
                    IconButton(
                        onClick = {
                            // Button haptic feedback
                            Utils.performButtonClickHaptic(context)
                            onSend(textState.text)
                            textState = TextFieldValue()
                            onResetScroll()
                        },
                        modifier = Modifier.height(34.dp).width(34.dp).semantics {
                            testTag = "button_send_message"
                            contentDescription = "Send message"
                        },
                    ) {
                    }
                }
            }
        }
    }

    // The sheet is composed only while the flag is set; every item and the dismiss action clear
    // the flag first.
    if (showAttachmentSheet) {
        val sheetItems = buildList {
            // Photo library and camera items appear only when the SDK config allows them.
            if (enablePhotoLibrary) {
                add(
                    ActionSheetItem(
                        title = "Photo library",
                        iconResource = R.drawable.kindly_ic_frame,
                        onClick = {
                            showAttachmentSheet = false
                            pickMultipleImagesLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }
                    )
                )
            }
            // The camera item checks the runtime permission at tap time instead of at composition.
            if (enableCamera) {
                add(
                    ActionSheetItem(
                        title = "Camera",
                        iconResource = R.drawable.kindly_ic_zoom,
                        onClick = {
                            showAttachmentSheet = false
                            val cameraPermission = Manifest.permission.CAMERA
                            if (ContextCompat.checkSelfPermission(context, cameraPermission) == PackageManager.PERMISSION_GRANTED) {
                                // Permission already held: go straight to capture with a fresh
                                // temp URI.
                                openCamera(context, takePictureLauncher) { uri -> tempImageUri = uri }
                            } else {
                                // Otherwise ask for it; the result callback above decides between
                                // capture and a toast.
                                requestCameraPermissionLauncher.launch(cameraPermission)
                            }
                        }
                    )
                )
            }
            // Files is added unconditionally, so the sheet always has at least one item even when
            // camera and library are disabled.
            add(
                ActionSheetItem(
                    title = "Files",
                    iconResource = R.drawable.kindly_ic_attachment,
                    onClick = {
                        showAttachmentSheet = false
                        pickDocumentLauncher.launch(arrayOf("*/*"))
                    }
                )
            )
        }

        // A configured translation wins; the English literal is used only when none is set.
        val cancelText = LanguageConfigs.getLanguage(ItemLanguage.CancelButton) ?: "Cancel"
        ActionSheetDialog(
            title = "Select source",
            items = sheetItems,
            cancelText = cancelText,
            onDismiss = { showAttachmentSheet = false }
        )
    }
}

/**
 * Creates a temp JPEG, exposes it through FileProvider, grants the capture app read and write
 * access, hands the URI to onUriReady and only then launches capture.
 */
private fun openCamera(
    context: Context,
    takePictureLauncher: ActivityResultLauncher<Uri>,
    onUriReady: (Uri) -> Unit
) {
    try {
        // Falls back to internal cache when external cache is unavailable and returns null.
        val storageDir = context.externalCacheDir ?: context.cacheDir
        // createTempFile adds a unique part to the name, so each capture writes a new file instead
        // of overwriting the last one.
        val tempFile = File.createTempFile("temp_image", ".jpg", storageDir)

        // The authority must match a FileProvider declared under this package name, or
        // getUriForFile throws and the catch below shows the error toast.
        val tempUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            tempFile
        )

        // Grants access on the URI to the package that resolves the capture intent, the app
        // expected to write the photo.
        context.grantUriPermission(
            packageManagerResolveActivity(context),
            tempUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        // Must run before launch: the result callback reads tempImageUri and only learns of
        // success, not of the URI.
        onUriReady(tempUri)
        takePictureLauncher.launch(tempUri)
    } catch (e: Exception) {
        // Any failure while creating the file, building the URI or granting access ends here, and
        // the camera is never launched.
        e.printStackTrace()
        Toast.makeText(context, "Error opening camera: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

// Package of the activity handling image capture, or "" when none is found.
private fun packageManagerResolveActivity(context: Context): String {
    // Resolves the default handler for the standard image-capture intent through the package
    // manager.
    return Intent("android.media.action.IMAGE_CAPTURE").resolveActivity(context.packageManager)?.packageName ?: ""
}

/**
 * Returns [value] unchanged when [limit] is null or the new text fits within it.
 * Otherwise the edited region (between the common prefix and suffix of [old]
 * and [value]) is replaced with as much of the inserted text as fits, so the
 * surrounding text stays in place. Returns [old] when there is no room left.
 * The limit is counted in UTF-16 units.
 */
fun clampToLimit(old: TextFieldValue, value: TextFieldValue, limit: Int?): TextFieldValue {
    // Fast path: no limit, or the new text fits. Deletions always take this path because they only
    // shorten text already within the limit.
    if (limit == null || value.text.length <= limit) return value
    val ot = old.text
    val nt = value.text
    // Common prefix
    val maxP = minOf(ot.length, nt.length)
    var p = 0
    // Length of the shared prefix; it steps back one unit if it would end right after a high
    // surrogate, so an emoji is never split.
    while (p < maxP && ot[p] == nt[p]) p++
    // Don't snip a surrogate pair at the prefix boundary
    if (p > 0 && Character.isHighSurrogate(ot[p - 1])) p--
    // Common suffix (bounded so it doesn't overlap the prefix)
    var s = 0
    // Shared suffix, capped at the shorter length minus the prefix. Example: old "aa", new "aaa"
    // gives p=2 and a cap of 0, so the inserted text is "a" at index 2 and the suffix cannot
    // re-count an "a" the prefix already matched.
    while (s < (minOf(ot.length, nt.length) - p) &&
        ot[ot.length - 1 - s] == nt[nt.length - 1 - s]) s++
    if (s > 0 && Character.isLowSurrogate(ot[ot.length - s])) s--
    val inserted = nt.substring(p, nt.length - s)
    // Number of old characters removed by the edit, such as a selection that the typed or pasted
    // text replaced.
    val replaced = ot.length - p - s
    // Room left for inserted text. Example: limit 5, old "abcd", new "abXYZcd": p=2, s=2, inserted
    // "XYZ", replaced 0, capacity 5-4=1.
    val capacity = limit - (ot.length - replaced)
    // Example: limit 5 with old "abcde" and any insertion gives capacity 0, so the edit is dropped
    // and the old value, selection included, is kept.
    if (capacity <= 0) return old  // already at the cap — don't add anything
    // InputLimit.clamp cuts the inserted text to fit capacity; the result is spliced between the
    // old prefix and suffix and the cursor goes right after it.
    val fitted = InputLimit.clamp(inserted, capacity)
    return value.copy(
        text = ot.substring(0, p) + fitted + ot.substring(ot.length - s),
        selection = TextRange(p + fitted.length),
    )
}

/**
 * Stateless field: shows value, reports edits, focus transitions and the keyboard send action
 * through callbacks, and draws the optional placeholder and counter.
 */
@Composable
private fun UserInputText(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    // Optional character limit; null disables it
    maxLength: Int? = null,
    keyboardShown: Boolean,
    onFocusChanged: (Boolean) -> Unit,
    focused: Boolean,
    onSend: () -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    val context = LocalContext.current
    // Accessibility label for the outer container; the inner text field sets its own description.
    val a11yLabel = stringResource(R.string.text_field_desc)
    // Small style for the character counter; also used to measure its width.
    val counterStyle = LocalTextStyle.current.copy(fontSize = 10.sp)
    // Used only to measure the counter's width ahead of time for the end padding.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Reserve enough trailing space for the rendered counter so the text never
    // runs under it.
    val counterPadding = remember(maxLength, counterStyle, density) {
        // Measures the string "max/max" in the counter style plus 12dp; for a limit of 200 that is
        // the width of "200/200". It is recomputed only when the limit, style or density changes,
        // and is 0dp with no limit.
        maxLength?.let { max ->
            12.dp + with(density) {
                measurer.measure("$max/$max", counterStyle).size.width.toDp()
            }
        } ?: 0.dp
    }

    // The container carries the keyboardShown semantics property and the test tag for the whole
    // input.
    val textFieldModifier = Modifier
        .padding(start = 6.dp, end = 6.dp)
        .fillMaxWidth()
        .wrapContentHeight()
        .semantics {
            contentDescription = a11yLabel
            testTag = "input_message_container"
            keyboardShownProperty = keyboardShown
        }

    Row(
        modifier = textFieldModifier,
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Box lets the placeholder and counter overlay the text field at chosen corners.
        Box(
            modifier = Modifier
                .padding(start = 8.dp)
                .wrapContentHeight(),
            contentAlignment = Alignment.BottomStart
        ) {
            // Last isFocused value seen; it starts false, so an initial unfocused event is not
            // passed on.
            val lastFocusState = remember { mutableStateOf(false) }

            // Multi-line up to three visible lines; the IME action is Send, wired to the keyboard
            // actions below.
            BasicTextField(
                value = value,
                onValueChange = { newValue -> onValueChange(newValue) },
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .defaultMinSize(minHeight = 36.dp)
                    // Reserve trailing space for the counter (already measured
                    // above); bottom padding keeps the one-line row's height.
                    .padding(start = 6.dp, top = 8.dp, end = counterPadding, bottom = 8.dp)
                    .align(Alignment.CenterStart)
                    .semantics {
                        testTag = "input_message_text_field"
                        contentDescription = "Message input field"
                    }
                    .onFocusChanged { focusState ->
                        val hasFocusChanged = lastFocusState.value != focusState.isFocused
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "📝 basicTextField onFocusChanged: isFocused=${focusState.isFocused}, hasFocus=${focusState.hasFocus}")
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   - lastFocusState: ${lastFocusState.value}")

                        // Only real isFocused transitions reach the parent, so repeated focus
                        // events cannot re-run its reset of selector and scroll.
                        if (hasFocusChanged) {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   ✅ focus state changed, calling onTextFieldFocused(${focusState.isFocused})")
                            onFocusChanged(focusState.isFocused)
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   ⚠️ focus state unchanged, skipping callback")
                        }
                        // Updated after the comparison so the next event is compared with this
                        // one.
                        lastFocusState.value = focusState.isFocused
                    },
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Send
                ),
                keyboardActions = KeyboardActions(
                    onSend = {
                        // Button haptic feedback
                        Utils.performButtonClickHaptic(context)
                        onSend()
                    }
                ),
                singleLine = false,
                maxLines = 3,
                cursorBrush = SolidColor(ColorKindly.getKindlyColor(ItemColor.ChatLogElements)),
                textStyle = LocalTextStyle.current.copy(
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText),
                    fontSize = 14.sp,
                    letterSpacing = 0.2.sp
                )
            )

            // Placeholder uses the input text color (faded) and size.
            if (value.text.isEmpty() && !focused) {
                // Shown only when the field is empty and unfocused; the configured placeholder
                // wins over the string resource.
                Text(
                    text = LanguageConfigs.getLanguage(ItemLanguage.Placeholder)
                        ?: stringResource(R.string.text_field_hint),
                    modifier = Modifier.align(Alignment.CenterStart)
                        .padding(end = counterPadding),
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText).copy(alpha = 0.6f),
                    fontSize = 14.sp
                )
            }

            // Live character counter, only when the limit is on. Subtle until
            // the maximum is reached, then it turns full-strength. Pinned
            // bottom-trailing so it moves down with the field as it grows.
            if (maxLength != null) {
                // At or above the limit the counter turns fully opaque; clamping keeps the text
                // from going past it.
                val atMax = value.text.length >= maxLength
                // The text comes from InputLimit.counterText and is pinned bottom-end, inside the
                // end padding reserved above.
                Text(
                    text = InputLimit.counterText(value.text, maxLength),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 6.dp, bottom = 10.dp)
                        .semantics { testTag = "input_message_character_count" },
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText)
                        .copy(alpha = if (atMax) 1f else 0.45f),
                    style = counterStyle
                )
            }
        }
    }
}
