/*
 * Renders the chat message input: a text field with a send button, plus an optional attachment
 * button that opens an action sheet offering a photo library, a camera and a file picker. `Input`
 * owns the text and focus state and passes them down to `UserInputText`. That child reports focus
 * changes back up and runs the caller's send logic when the keyboard's Send key is pressed. Every
 * attachment route ends by passing a content Uri to `onAttachmentSelected`. The camera route goes
 * through `openCamera`, which must store the target Uri before launching the camera, because the
 * capture result only reports success.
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.IconButton
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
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
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetDialog
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetItem
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * A custom semantics key that puts the `keyboardShown` value into the semantics tree of the node
 * tagged `input_message_container`, so it can be matched there like any other semantics property.
 */
private val KeyboardShownKey = SemanticsPropertyKey<Boolean>("KeyboardShownKey")
/**
 * A delegated extension property backed by `KeyboardShownKey`; it is set inside the semantics
 * block of `UserInputText`.
 */
private var SemanticsPropertyReceiver.keyboardShownProperty by KeyboardShownKey

/**
 * Hosts the whole input bar and attachment sheet; the caller supplies the send and attachment
 * callbacks, and `supportsAttachments` decides whether the paperclip button can appear at all.
 */
@Composable
fun Input(
    onMessageSent: (String) -> Unit,
    resetScroll: () -> Unit = {},
    onAttachmentSelected: ((Uri) -> Unit)? = null,
    supportsAttachments: Boolean = false,
    navigationBarPadding: Dp = 0.dp
) {
    // Kept with rememberSaveable, so it survives configuration changes; most other state below uses
    // plain remember and does not.
    var currentInputSelector by rememberSaveable { mutableStateOf(InputSelector.NONE) }
    val dismissKeyboard = { currentInputSelector = InputSelector.NONE }
    
    // Plain `remember`, so typed text is lost on a configuration change; it is reset to an empty
    // `TextFieldValue` after each send.
    var textState by remember { mutableStateOf(TextFieldValue()) }
    // Mirrors the text field's focus as reported through `onTextFieldFocused`; it drives both
    // `keyboardShown` and whether the placeholder is drawn.
    var textFieldFocusState by remember { mutableStateOf(false) }
    val context = LocalContext.current
    
    // True while the attachment action sheet is on screen; every sheet item and the dismiss
    // callback set it back to false.
    var showAttachmentDialog by remember { mutableStateOf(false) }
    // The camera result callback only receives a success flag, so the file Uri it wrote to is kept
    // here; `rememberSaveable` lets the Uri, which is Parcelable, outlive activity recreation
    // while the camera app is in front.
    var tempImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    
    // ✅ Get camera permission configs
    val config = remember { MyIsolatedKoinContext.koin.get<KindlySDKConfig>() }
    // These flags are read once because `config` is remembered; they decide which items the action
    // sheet offers.
    val allowCameraAccess = config.allowCameraAccess
    val allowPhotoLibraryAccess = config.allowPhotoLibraryAccess

    // ✅ Launchers for attachments (hoisted to Input scope)
    val launcherGallery = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = 5
        )
    ) { uris ->
        Logger.log(LogLevelEnum.DEBUG, "InputComponent", 
            "Gallery picker returned ${uris.size} URIs")
        
        // URIs are forwarded one at a time in picker order, at most five because of `maxItems`; a
        // cancelled picker returns an empty list and nothing is forwarded.
        uris.forEachIndexed { index, uri ->
            Logger.log(LogLevelEnum.DEBUG, "InputComponent", 
                "Processing URI ${index + 1}/${uris.size}: $uri")
            // With no `onAttachmentSelected` callback supplied, picked media is dropped without
            // notice.
            onAttachmentSelected?.invoke(uri)
        }
    }

    // `OpenDocument` yields a single Uri, or null when the user backs out; null results are
    // ignored.
    val launcherFiles = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            onAttachmentSelected?.invoke(uri)
        }
    }

    // `TakePicture` writes the photo into the Uri given at launch and reports only a Boolean,
    // which is why `tempImageUri` is read here.
    val launcherCamera = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && tempImageUri != null) {
            // `tempImageUri` was checked for null in the condition just above; a false result,
            // including a cancelled capture, goes to the toast branch instead.
            onAttachmentSelected?.invoke(tempImageUri!!)
        } else {
            Toast.makeText(context, "Failed to capture image", Toast.LENGTH_LONG).show()
        }
    }
    
    // Asks for `CAMERA` at runtime; on grant it takes the same `openCamera` path as the
    // already-granted branch in the sheet.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            openCamera(context, launcherCamera) { uri -> tempImageUri = uri }
        } else {
            Toast.makeText(context, "Camera permission is required to take pictures", Toast.LENGTH_LONG).show()
        }
    }

    // The end padding is 20dp only while the text is blank; once text exists, the send button
    // column occupies that edge instead.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorKindly.getKindlyColor(ItemColor.ColorBackground))
            .padding(
                start = 16.dp,
                top = 10.dp,
                end = if (textState.text.isBlank()) 20.dp else 0.dp,
                bottom = 16.dp + navigationBarPadding
            )
            .defaultMinSize(minHeight = 36.dp)
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top
    ) {
        // The two buttons are mutually exclusive: blank text may show the paperclip (if
        // attachments are supported), non-blank text shows the send button. The text column always
        // sits between them with weight 8.
        Row(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            verticalAlignment = Alignment.Top
        ) {
            // Attachment button
            if (supportsAttachments && textState.text.isBlank()) {
                Column(
                    modifier = Modifier
                        .wrapContentSize()
                        .align(Alignment.Bottom),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Opens the action sheet; the sheet is built further below, outside the
                    // `Column`.
                    IconButton(
                        onClick = {
                            showAttachmentDialog = true
                        },
                        modifier = Modifier
                            .height(34.dp)
                            .width(34.dp)
                            .semantics { }
                    ) {
                        Text("📎")
                    }
                }
            }
            
            Column(
                modifier = Modifier
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(color = ColorKindly.getKindlyColor(ItemColor.ColorInputBackground))
                    .weight(8f)
            ) {
                // `keyboardShown` is true only when no input selector is active and the field is
                // focused.
                UserInputText(
                    onTextChanged = { textState = it },
                    textFieldValue = textState,
                    keyboardShown = currentInputSelector == InputSelector.NONE && textFieldFocusState,
                    onTextFieldFocused = { focused ->
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                            "🎯 onTextFieldFocused called: focused=$focused")

                        if (focused) {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                                "   ✅ text field gained focus, calling resetScroll()")
                            // Gaining focus clears any selector before asking the message list to
                            // reset its scroll.
                            currentInputSelector = InputSelector.NONE
                            resetScroll()
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                                "   ❌ text field lost focus")
                        }

                        textFieldFocusState = focused
                    },
                    focusState = textFieldFocusState,
                    onSend = {
                        if (textState.text.isNotBlank()) {
                            // The IME path checks for blank text itself, because the Send key can
                            // fire whatever the field holds; the send button needs no check since
                            // it is only composed for non-blank text.
                            onMessageSent(textState.text)
                            // A fresh `TextFieldValue` clears both the text and the
                            // cursor/selection, which also swaps the send button back to the
                            // paperclip.
                            textState = TextFieldValue()
                            resetScroll()
                        }
                    }
                )
            }

            // Send button
            if (textState.text.isNotBlank()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .wrapContentSize()
                        .align(Alignment.Bottom),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Same steps as the IME send path (haptic, send, clear, reset scroll); the
                    // haptic for the IME path is done inside `UserInputText`.
                    IconButton(
                        onClick = {
                            Utils.performButtonClickHaptic(context)
                            onMessageSent(textState.text)
                            textState = TextFieldValue()
                            resetScroll()
                        },
                        modifier = Modifier
                            .height(34.dp)
                            .width(34.dp)
                            .semantics { }
                    ) {
                        Text("➤")
                    }
                }
            }
        }
    }

    // Attachment Dialog
    if (showAttachmentDialog) {
        // Rebuilt on each recomposition while the sheet is open, in the order library, camera,
        // files. "Files" is added unconditionally, so the sheet is never empty even when both
        // config flags are false.
        val attachmentItems = buildList {
            if (allowPhotoLibraryAccess) {
                // Each item closes the sheet before launching its picker; this one asks the
                // multi-picker for images only.
                add(ActionSheetItem(
                    text = "Photo library",
                    drawableIcon = R.drawable.kindly_ic_frame,
                    onClick = {
                        showAttachmentDialog = false
                        launcherGallery.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    }
                ))
            }
            
            if (allowCameraAccess) {
                add(ActionSheetItem(
                    text = "Camera",
                    drawableIcon = R.drawable.kindly_ic_zoom,
                    onClick = {
                        showAttachmentDialog = false
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            openCamera(context, launcherCamera) { uri -> tempImageUri = uri }
                        } else {
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    }
                ))
            }

            add(ActionSheetItem(
                text = "Files",
                drawableIcon = R.drawable.kindly_ic_attachment,
                onClick = {
                    showAttachmentDialog = false
                    launcherFiles.launch(arrayOf("*/*"))
                }
            ))
        }

        // The cancel label comes from the language config, with the literal "Cancel" when that
        // lookup returns null.
        ActionSheetDialog(
            title = "Select source",
            items = attachmentItems,
            cancelButtonText = LanguageConfigs.getLanguage(ItemLanguage.CancelButton) ?: "Cancel",
            onDismiss = { showAttachmentDialog = false }
        )
    }
}

/**
 * Creates a temporary JPEG, exposes it through `FileProvider` under the authority
 * `<packageName>.fileprovider`, and grants the camera app access to it. It then stores the Uri
 * through the setter and only after that launches capture. Any exception, such as `getUriForFile`
 * rejecting a directory the provider does not cover, is printed and shown as a toast, and the
 * camera is not launched.
 */
internal fun openCamera(context: Context, launcher: ActivityResultLauncher<Uri>, tempImageUriSetter: (Uri) -> Unit) {
    try {
        // Falls back to the internal cache when external cache is unavailable; `createTempFile`
        // inserts generated characters between prefix and suffix, e.g. temp_image8123.jpg.
        val photoFile = File.createTempFile("temp_image", ".jpg", context.externalCacheDir ?: context.cacheDir)
        val photoURI = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            photoFile
        )
        
        // Gives read and write access on this one Uri to the package that resolves
        // `ACTION_IMAGE_CAPTURE`, the same action the `TakePicture` contract sends.
        context.grantUriPermission(
            packageManagerResolveActivity(context),
            photoURI,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

        // Must run before `launch` so that the result callback finds the Uri in `tempImageUri`.
        tempImageUriSetter(photoURI)
        launcher.launch(photoURI)
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Error opening camera: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

// Package of the camera app that handles image capture, or an empty string if none is found
private fun packageManagerResolveActivity(context: Context): String {
    // Asks `PackageManager` for the activity that would handle a plain image-capture intent and
    // takes its package name.
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager)?.packageName ?: ""
}

/**
 * Stateless text field: the value and focus flag are owned by `Input`, and this composable only
 * reports edits, focus changes and IME Send.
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
    // Resolved here because `stringResource` is composable and cannot be called inside the
    // semantics lambda.
    val a11ylabel = stringResource(R.string.text_field_desc)

    Row(modifier = Modifier
        .padding(start = 6.dp, end = 6.dp)
        .fillMaxWidth()
        .wrapContentHeight()
        .semantics {
            testTag = "input_message_container"
            contentDescription = a11ylabel
            keyboardShownProperty = keyboardShown
        },
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .padding(start = 8.dp)
                .wrapContentHeight(),
            contentAlignment = Alignment.BottomStart
        ) {
            // Remembers the last focus value passed upward, so callbacks fire only on real
            // changes; `onFocusChanged` also fires when the modifier is first attached, and for
            // changes that leave `isFocused` the same.
            var lastFocusState by remember { mutableStateOf(false) }

            // The field grows up to three lines (`maxLines`), then scrolls. Its `decorationBox`
            // draws only the bare field, so the placeholder is a separate `Text` stacked in the
            // same `Box`.
            BasicTextField(
                value = textFieldValue,
                onValueChange = onTextChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .defaultMinSize(minHeight = 36.dp)
                    .padding(start = 6.dp, top = 8.dp, bottom = 8.dp)
                    .align(Alignment.CenterStart)
                    .semantics { }
                    .onFocusChanged { focusState ->
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                            "📝 basicTextField onFocusChanged: isFocused=${focusState.isFocused}, hasFocus=${focusState.hasFocus}")
                        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                            "   - lastFocusState: $lastFocusState")

                        // Example: on first attach `isFocused` is false and `lastFocusState`
                        // starts false, so the call is skipped; the first tap makes it true, so
                        // `onTextFieldFocused(true)` runs.
                        if (lastFocusState != focusState.isFocused) {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                                "   ✅ focus state changed, calling onTextFieldFocused(${focusState.isFocused})")
                            onTextFieldFocused(focusState.isFocused)
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,
                                "   ⚠️ focus state unchanged, skipping callback")
                        }

                        lastFocusState = focusState.isFocused
                    },
                textStyle = LocalTextStyle.current.copy(
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText),
                    fontSize = 14.sp,
                    letterSpacing = 0.2.sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Send
                ),
                keyboardActions = KeyboardActions(
                    onSend = {
                        Utils.performButtonClickHaptic(context)
                        onSend()
                    }
                ),
                maxLines = 3,
                cursorBrush = SolidColor(
                    ColorKindly.getKindlyColor(ItemColor.ChatLogElements)
                ),
                decorationBox = { innerTextField -> innerTextField() }
            )

            // Uses the caller's `focusState`, not `lastFocusState`. The hint therefore disappears
            // as soon as the field is focused, even while empty, and comes back when focus leaves
            // an empty field; the language config text wins over the string resource.
            if (textFieldValue.text.isEmpty() && !focusState) {
                Text(
                    text = LanguageConfigs.getLanguage(ItemLanguage.Placeholder) ?: stringResource(R.string.text_field_hint),
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = ColorKindly.getKindlyColor(ItemColor.ColorInputText).copy(alpha = 0.6f),
                    fontSize = 14.sp
                )
            }
        }
    }
}
