/*
 * Renders the chat composer bar: a rounded text field, a send button that appears only while the
 * text is not blank, and, when attachments are supported and the field is blank, an attachment
 * button that opens a source-picker dialog. Input owns all the state (text, focus, selector,
 * dialog visibility, pending camera URI) and passes it down to UserInputText, which reports focus
 * changes and keyboard send actions back through callbacks. Attachments flow through three
 * activity-result launchers: gallery content, camera permission and picture capture. openCamera
 * creates a temp file, exposes it through FileProvider and stores its URI before launching the
 * camera, so the capture callback can read that URI and forward it through onAttachmentSelected.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.LocalTextStyle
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import no.ixvora.chatsdk.chat.KindlySDKConfig
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * Custom semantics key carrying a Boolean; UserInputText writes the keyboardShown value under it
 * on its container row.
 */
private val KeyboardShownKey = SemanticsPropertyKey<Boolean>("KeyboardShownKey")
/**
 * Delegated extension property, so a semantics block can write keyboardShownProperty = x and the
 * value is stored under KeyboardShownKey.
 */
private var SemanticsPropertyReceiver.keyboardShownProperty by KeyboardShownKey

/**
 * onMessageSent receives the raw, untrimmed text; resetScroll runs after every send and whenever
 * the field gains focus; attachment results are dropped when onAttachmentSelected is null;
 * navigationBarPadding is added to the 16dp bottom padding.
 */
@Composable
fun Input(
    onMessageSent: (String) -> Unit,
    resetScroll: () -> Unit = {},
    onAttachmentSelected: ((Uri) -> Unit)? = null,
    supportsAttachments: Boolean = false,
    navigationBarPadding: Dp = 0.dp
) {
    // The selector and the pending camera URI survive recreation through rememberSaveable. Text
    // and dialog visibility use plain remember and start over.
    var currentInputSelector by rememberSaveable { mutableStateOf(InputSelector.NONE) }
    val dismissKeyboard = { currentInputSelector = InputSelector.NONE }
    // Keeping a TextFieldValue rather than a String preserves cursor and selection across
    // recompositions; its text decides which buttons show and the bar's end padding.
    var textState = remember { mutableStateOf(TextFieldValue()) }
    // Focus as reported by UserInputText; it feeds keyboardShown and hides the placeholder while
    // the field is focused.
    var textFieldFocusState = remember { mutableStateOf(false) }
    var showAttachmentDialog = remember { mutableStateOf(false) }
    // Set by openCamera just before the camera launches; rememberSaveable lets this Parcelable Uri
    // survive activity recreation while the camera app is in front, so the capture result can
    // still find it.
    var tempImageUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    // The config instance is resolved once per composition and kept by remember; its two access
    // flags decide which buttons the attachment dialog offers.
    val config = remember { MyIsolatedKoinContext.getKoin().get<KindlySDKConfig>() }
    val allowCameraAccess = config.allowCameraAccess
    val allowPhotoLibraryAccess = config.allowPhotoLibraryAccess

    // Launcher for gallery selection
    val launcherGallery = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // A null uri means the picker closed without a choice, so nothing is forwarded.
            onAttachmentSelected?.invoke(it)
        }
    }

    // Launcher for camera about the image just taken
    val launcherCamera = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = tempImageUri.value
        // success is false when capture is cancelled or fails; both cases, and a missing stored
        // URI, show the same failure toast.
        if (success && uri != null) {
            onAttachmentSelected?.invoke(uri)
        } else {
            Toast.makeText(context, "Failed to capture image", Toast.LENGTH_LONG).show()
        }
    }

    // Launcher to request camera permission
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (granted) {
            // After the user grants permission, the camera opens from this callback with the same
            // URI setter as the direct path in the dialog.
            openCamera(context, launcherCamera) { uri -> tempImageUri.value = uri }
        } else {
            Toast.makeText(
                context,
                "Camera permission is required to take pictures",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // End padding is 20dp while the text is blank and 0dp once the send button takes that space;
    // bottom padding with navigationBarPadding of 24dp becomes 16 + 24 = 40dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
            .padding(start = 16.dp, top = 10.dp, end = if (textState.value.text.isBlank()) 20.dp else 0.dp, bottom = 16.dp + navigationBarPadding)
            .defaultMinSize(minHeight = 36.dp)
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
    ) {

        // With text present, the input column (weight 8) and send column (weight 1) split the
        // width 8:1; when blank, the attachment column is measured at its own size first and the
        // input column takes all the rest.
        Row(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Conditionally show attachment button
            if (supportsAttachments && textState.value.text.isBlank()) {
                // Shown only while the text is blank, so the attachment and send buttons never
                // appear together; typing a character hides it.
                Column(
                    modifier = Modifier.wrapContentSize().align(Alignment.Bottom),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom
                ) {
                    IconButton(
                        onClick = {
                            showAttachmentDialog.value = true
                        },
                        modifier = Modifier
                            .height(34.dp)
                            .width(34.dp)
                            .semantics {
                                // The button's semantics description is an identifier-style
                                // string, while the icon below carries the readable "Add
                                // attachment" text.
                                contentDescription = "add_attachment_button"
                            }
                    ) {
                        // Color.Unspecified as tint draws the drawable in its own colors instead
                        // of tinting it.
                        Icon(
                            painter = painterResource(ImageLovable),
                            contentDescription = "Add attachment",
                            modifier = Modifier.fillMaxSize(),
                            tint = Color.Unspecified
                        )
                    }
                }
            }

            // The rounded background clips to 18dp corners, so the field keeps its pill shape as
            // it grows up to three lines.
            Column(
                modifier = Modifier
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(ColorKindly.getKindlyColor(ItemColor.ColorInputBackground))
                    .weight(8f),
                verticalArrangement = Arrangement.Top
            ) {
                // keyboardShown is true only when the selector is NONE and the field reports
                // focus; UserInputText passes it into its semantics.
                UserInputText(
                    keyboardType = KeyboardType.Text,
                    onTextChanged = { textState.value = it },
                    textFieldValue = textState.value,
                    keyboardShown = (currentInputSelector == InputSelector.NONE && textFieldFocusState.value),
                    onTextFieldFocused = { focused ->
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "\ud83c\udfaf onTextFieldFocused called: focused=$focused")
                        if (focused) {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   \u2705 text field gained focus, calling resetScroll()")
                            // Gaining focus resets the selector to NONE and scrolls the chat
                            // through resetScroll; losing focus only updates the stored flag
                            // below.
                            currentInputSelector = InputSelector.NONE
                            resetScroll()
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   \u274c text field lost focus")
                        }
                        textFieldFocusState.value = focused
                    },
                    focusState = textFieldFocusState.value,
                    onSend = {
                        if (textState.value.text.isNotBlank()) {
                            // The keyboard send path ignores blank text, passes the text before
                            // clearing it, then resets to an empty TextFieldValue with the cursor
                            // at 0 and scrolls.
                            onMessageSent(textState.value.text)
                            textState.value = TextFieldValue()
                            resetScroll()
                        }
                    }
                )
            }

            // The send button exists only while the text is not blank, so its click handler does
            // not recheck blankness.
            if (textState.value.text.isNotBlank()) {
                Column(
                    modifier = Modifier.weight(1f).wrapContentSize().align(Alignment.Bottom),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same send, clear and scroll sequence as the keyboard path, plus a haptic tap
                    // first.
                    IconButton(
                        onClick = {
                            Utils.performButtonClickHaptic(context)
                            onMessageSent(textState.value.text)
                            textState.value = TextFieldValue()
                            resetScroll()
                        },
                        modifier = Modifier
                            .height(34.dp)
                            .width(34.dp)
                            .semantics {
                                contentDescription = "send_message_button"
                            }
                    ) {
                        Icon(
                            painter = painterResource(ArrowUpLovable),
                            modifier = Modifier.fillMaxSize(),
                            contentDescription = "Send message",
                            tint = Color.Unspecified
                        )
                    }
                }
            }
        }

        // Modal Dialog for selecting attachment type
        if (showAttachmentDialog.value) {
            // Every button closes the dialog; with both access flags false only Cancel remains.
            AlertDialog(
                onDismissRequest = { showAttachmentDialog.value = false },
                buttons = {
                    Row(
                        modifier = Modifier.padding(8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        if (allowPhotoLibraryAccess) {
                            TextButton(
                                onClick = {
                                    launcherGallery.launch("image/*")
                                    showAttachmentDialog.value = false
                                },
                                modifier = Modifier.semantics { contentDescription = "photo_library_button" }
                            ) {
                                Text(stringResource(R.string.photo_library_title))
                            }
                        }
                        if (allowCameraAccess) {
                            // Permission is checked at click time: if granted the camera opens at
                            // once, otherwise the permission launcher asks and its callback opens
                            // the camera. The dialog closes right away either way.
                            TextButton(
                                onClick = {
                                    // Check for camera permission before opening camera
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                        openCamera(context, launcherCamera) { uri -> tempImageUri.value = uri }
                                    } else {
                                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                    }
                                    showAttachmentDialog.value = false
                                },
                                modifier = Modifier.semantics { contentDescription = "take_picture_button" }
                            ) {
                                Text(stringResource(R.string.camera_title))
                            }
                        }
                        // Cancel only hides the dialog; no launcher runs.
                        TextButton(
                            onClick = { showAttachmentDialog.value = false },
                            modifier = Modifier.semantics { contentDescription = "cancel_button" }
                        ) {
                            Text(stringResource(R.string.cancel_title))
                        }
                    }
                },
                modifier = Modifier.semantics { },
                title = { Text("Add attachment") },
                text = { Text("Choose an attachment source") }
            )
        }
    }
}

/**
 * Function to open the camera and obtain an image
 * For Android, we need to use a FileProvider to expose the URI to other apps
 */
private fun openCamera(
    context: android.content.Context,
    launcher: ActivityResultLauncher<Uri>,
    tempImageUriSetter: (Uri) -> Unit
) {
    // The temp file goes in the external cache dir, or the internal cache dir when that is null.
    // getUriForFile throws if no FileProvider with authority packageName + ".fileprovider" covers
    // that directory, which the catch below turns into a toast. Read and write access is granted
    // to the package resolved for image capture.
    try {
        // Create a temporary file to store the image
        val imageFile = File.createTempFile(
            "temp_image",
            ".jpg",
            context.externalCacheDir ?: context.cacheDir
        )
        
        // Get the URI using FileProvider
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )
        
        // Grant permissions to the camera app
        context.grantUriPermission(
            packageManagerResolveActivity(context),
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        
        // The URI is stored before launching so it is already in state when the TakePicture result
        // arrives.
        tempImageUriSetter(uri)
        launcher.launch(uri)
    } catch (e: Exception) {
        // Any failure here, such as temp file creation or a FileProvider mismatch, is printed and
        // shown as a toast; if it happens before the setter runs, the stored URI keeps its
        // previous value.
        e.printStackTrace()
        Toast.makeText(
            context,
            "Error opening camera: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

// Package name of the app handling image capture, or an empty string if none is found
private fun packageManagerResolveActivity(context: Context): String {
    // resolveActivity returns the single best-matching activity, so only that package receives the
    // URI grant in openCamera.
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager)?.packageName ?: ""
}

/**
 * Holds no text state of its own: the parent supplies the value and receives every change, focus
 * transition and keyboard send.
 */
@Composable
private fun UserInputText(
    keyboardType: KeyboardType = KeyboardType.Text,
    onTextChanged: (TextFieldValue) -> Unit,
    textFieldValue: TextFieldValue,
    keyboardShown: Boolean,
    onTextFieldFocused: (Boolean) -> Unit,
    focusState: Boolean,
    onSend: () -> Unit
) {
    val context = LocalContext.current
    val textFieldDescription = stringResource(R.string.text_field_desc)

    // The container row carries a test tag, a localized description and the custom keyboardShown
    // property, all without merging child semantics.
    Row(
        modifier = Modifier.padding(start = 6.dp, end = 6.dp).fillMaxWidth().wrapContentHeight()
            .semantics(mergeDescendants = false) {
                testTag = "input_message_container"
                contentDescription = textFieldDescription
                keyboardShownProperty = keyboardShown
            },
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.padding(start = 8.dp).wrapContentHeight(),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Remembers the last focus value seen, so onTextFieldFocused fires only on real
            // transitions.
            val isFocused = remember { mutableStateOf(false) }
            // ImeAction.Send puts a send key on the keyboard that calls onSend after a haptic tap.
            // maxLines = 3 lets the field grow to three lines and then scroll. The decorationBox
            // draws only the inner field, so the placeholder is a sibling in the Box.
            BasicTextField(
                value = textFieldValue,
                onValueChange = { onTextChanged(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .defaultMinSize(minHeight = 36.dp)
                    .padding(start = 6.dp, top = 8.dp, bottom = 8.dp)
                    .align(Alignment.CenterStart)
                    .semantics(mergeDescendants = false) {
                    }
                    .onFocusChanged { focusState ->
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "\ud83d\udcdd basicTextField onFocusChanged: isFocused=${focusState.isFocused}, hasFocus=${focusState.hasFocus}")
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   - lastFocusState: ${isFocused.value}")
                        // Example: stored false, event isFocused=true, so the callback receives
                        // true; a later event with isFocused still true, such as a hasFocus-only
                        // change, is skipped.
                        if ((isFocused.value != focusState.isFocused) == true) {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   \u2705 focus state changed, calling onTextFieldFocused(${focusState.isFocused})")
                            onTextFieldFocused(focusState.isFocused)
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle, "   \u26a0\ufe0f focus state unchanged, skipping callback")
                        }
                        // Updated after the comparison so the next event compares against this
                        // one.
                        isFocused.value = focusState.isFocused
                    },
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    Utils.performButtonClickHaptic(context)
                    onSend()
                }),
                textStyle = LocalTextStyle.current.copy(
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText),
                    fontSize = 14.sp,
                    letterSpacing = 0.2.sp
                ),
                maxLines = 3,
                cursorBrush = SolidColor(ColorKindly.getKindlyColor(ItemColor.ChatLogElements)),
                decorationBox = { innerTextField -> innerTextField() }
            )

            // Uses the parent's focusState, not the local isFocused. isEmpty differs from the
            // parent's isBlank: with text "  " the placeholder hides, yet the send button stays
            // hidden and the attachment button stays visible.
            if (textFieldValue.text.isEmpty() && !focusState) {
                // A placeholder from the language configuration wins; the string resource is used
                // only when that lookup returns null.
                val placeholder = LanguageConfigs.getLanguage(ItemLanguage.Placeholder)
                    ?: stringResource(R.string.text_field_hint)
                Text(
                    text = placeholder,
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText).copy(alpha = 0.6f),
                    fontSize = 14.sp
                )
            }
        }


    }
}
