/*
 * Renders a 100dp tappable form field that lets the user pick an image from the gallery or take
 * one with the camera, then shows it as a cropped preview with a remove button. Tapping the field
 * opens a dialog, and SDK config flags decide whether its camera and gallery buttons appear. The
 * gallery path goes straight to a GetContent launcher. The camera path checks or requests the
 * CAMERA permission, then openCamera creates a temp file, exposes it as a content URI and launches
 * TakePicture. Three remembered states tie this together: showDialog drives the dialog,
 * tempImageUri holds the capture target until the result returns, and selectedImageUri picks
 * placeholder or preview, with every pick, capture and removal reported through
 * input.onImageSelected.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import java.io.File
import no.ixvora.chatsdk.chat.KindlySDKConfig
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun FileUploadComponent(input: FileUploadData) {
    // Null draws the dashed placeholder and any non-null value draws the preview. It is set by a
    // gallery pick or a successful capture and cleared only by the remove button.
    val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    val showDialog = remember { mutableStateOf(false) }
    // Capture target that openCamera stores just before launching the camera. The TakePicture
    // callback reads it back, and nothing here clears it after use.
    val tempImageUri = remember { mutableStateOf<Uri?>(null) }

    // Resolved once via remember from the isolated Koin container. The two access flags below are
    // read from that same instance on every recomposition.
    val config: KindlySDKConfig = remember { MyIsolatedKoinContext.current().get<KindlySDKConfig>() }
    val allowCameraAccess = config.allowCameraAccess
    val allowPhotoLibraryAccess = config.allowPhotoLibraryAccess

    // GetContent yields null when the user backs out without choosing, and then the previous
    // selection and the callback are left untouched.
    val pickPictureLauncherResult = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            selectedImageUri.value = uri
            input.onImageSelected(uri)
        }
    }

    // TakePicture only reports a Boolean; the photo is written to the URI passed at launch, so the
    // selected URI comes from tempImageUri. Any false result, including the user simply cancelling
    // the camera, shows the failure toast.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && tempImageUri.value != null) {
            selectedImageUri.value = tempImageUri.value
            input.onImageSelected(tempImageUri.value!!)
        } else {
            Toast.makeText(
                context,
                "Failed to capture image",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // Reached only when the permission was missing at click time. On grant it goes straight on to
    // openCamera, so the user does not have to tap Camera again.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            openCamera(context, takePictureLauncher) { uri ->
                tempImageUri.value = uri
            }
        } else {
            Toast.makeText(
                context,
                "Camera permission is required to take pictures",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // The dialog exists only while showDialog is true. Each option handler sets it back to false,
    // which removes the dialog on the next recomposition.
    if (showDialog.value) {
        // With both config flags false, the dialog offers only Cancel.
        openSelectionDialog(
            showCameraOption = allowCameraAccess,
            showGalleryOption = allowPhotoLibraryAccess,
            onCameraClick = {
                handleCameraClick(
                    context,
                    takePictureLauncher,
                    requestPermissionLauncher,
                    showDialog,
                    tempImageUri
                )
            },
            onGalleryClick = {
                showDialog.value = false
                pickPictureLauncherResult.launch("image/*") // Opens gallery after dismissing dialog
            },
            onDismiss = {
                showDialog.value = false // Dismiss dialog
            }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .height(100.dp)
            .clickable {
                // Also reachable while a preview is shown, so a new pick or capture simply
                // replaces the current image.
                showDialog.value = true
            }
            .semantics {
                testTag = input.accessibilityId
                // Switches with the selection state so screen readers announce whether tapping
                // will add an image or replace one.
                contentDescription = if (selectedImageUri.value == null) {
                    "Upload image, tap to select"
                } else {
                    "Image selected, tap to change"
                }
            }
    ) {
        if (selectedImageUri.value == null) {
            // Draw an empty rounded rectangle with dashed stroke
            Canvas(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(12.dp)) // Rounded corners
            ) {
                // Dash intervals are in pixels: 10px drawn, then 10px gap. The 4dp stroke width
                // and 12dp radius are converted to pixels for the current density.
                drawRoundRect(
                    color = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                    style = Stroke(
                        width = 4.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                    ),
                    cornerRadius = CornerRadius(12.dp.toPx())
                )
            }

            // Centered title text
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center
            ) {
                // Colour comes from ColorUtils.readableTextColor, given the input background
                // colour with white and black as the two candidates.
                Text(
                    text = input.title,
                    color = ColorUtils.readableTextColor(
                        ColorKindly.getKindlyColor(ItemColor.ColorInputBackground),
                        Color.White,
                        Color.Black
                    ),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
            ) {
                // Coil loads the URI asynchronously with a crossfade. If loading fails, the
                // listener logs and toasts the error result and the resource id passed to error()
                // is drawn instead.
                Image(
                    painter = rememberAsyncImagePainter(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(selectedImageUri.value)
                            .crossfade(true)
                            .error(17301624)
                            .listener(
                                onError = { _, result ->
                                    Logger.log("Error loading image: $result")
                                    Toast.makeText(
                                        context,
                                        "Error loading image: $result",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            )
                            .build()
                    ),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
                // Clearing sends Uri.EMPTY instead of null, so the callback keeps a non-null
                // parameter and EMPTY marks the cleared state.
                IconButton(
                    onClick = {
                        selectedImageUri.value = null // Reset the selected image
                        input.onImageSelected(Uri.EMPTY) // Notify that no image is selected
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.dp, end = 8.dp) // Padding from edges
                        .size(24.dp)
                        .semantics {
                            testTag = "button_remove_image"
                            contentDescription = "Remove selected image"
                        }
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Remove Image",
                        tint = Color(0x80FFFFFF) // Faded white (50% transparency)
                    )
                }
            }
        }
    }
}

/**
 * Stateless, because the caller owns visibility. A back press or outside tap goes through
 * onDismissRequest, and the Cancel button both call the same onDismiss.
 */
@Composable
fun openSelectionDialog(
    showCameraOption: Boolean,
    showGalleryOption: Boolean,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // With mergeDescendants false, each button keeps its own testTag and description instead of
    // being folded into the dialog node.
    val modifier = Modifier.semantics(mergeDescendants = false) {
        testTag = "dialog_image_source_selection"
        contentDescription = "Image source selection dialog"
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = { Text("Upload Image") },
        text = { Text("Choose an option to upload an image.") },
        buttons = {
            Column(
                verticalArrangement = Arrangement.Top,
            ) {
                if (showCameraOption) {
                    TextButton(
                        onClick = onCameraClick,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            testTag = "button_open_camera"
                            contentDescription = "Open camera to take photo"
                        }
                    ) {
                        Text(text = "Camera")
                    }
                }
                if (showGalleryOption) {
                    TextButton(
                        onClick = onGalleryClick,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            testTag = "button_choose_gallery"
                            contentDescription = "Choose photo from gallery"
                        }
                    ) {
                        Text(text = "Gallery")
                    }
                }
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        testTag = "button_cancel_selection"
                        contentDescription = "Cancel image selection"
                    }
                ) {
                    Text(text = "Cancel")
                }
            }
        }
    )
}

// Utility function to open camera
private fun openCamera(
    context: Context,
    takePictureLauncher: ActivityResultLauncher<Uri>,
    setTempImageUri: (Uri) -> Unit
) {
    // Any exception from creating the file, mapping the URI, granting access or launching is
    // caught, printed and shown as a toast. If launch itself throws, the temp URI has already been
    // stored.
    try {
        // externalCacheDir is null when external storage is unavailable, so the app's internal
        // cache is used instead.
        val storageDir = context.externalCacheDir ?: context.cacheDir
        // createTempFile adds a generated part to the name, so each capture writes a new file.
        // Nothing here deletes these files afterwards.
        val imageFile = File.createTempFile("temp_image", ".jpg", storageDir)
        // Turns the file path into a content URI under the authority built from packageName plus
        // ".fileprovider". getUriForFile throws when no configured provider path covers the file,
        // and the catch below handles that.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )
        // Grants read and write on the URI to the package that handles ACTION_IMAGE_CAPTURE, so
        // that camera app can write the photo into the file.
        context.grantUriPermission(
            packageManagerResolveActivity(context),
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // Stored before launch because the TakePicture callback relies on tempImageUri to know
        // where the image was saved.
        setTempImageUri(uri)
        takePictureLauncher.launch(uri)
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(
            context,
            "Error opening camera: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

// Package of the activity handling image capture, or an empty string if none is found
private fun packageManagerResolveActivity(context: Context): String {
    // resolveActivity returns the component that would handle the intent, or null when no app can
    // capture images.
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager)
        ?.packageName ?: ""
}

// Utility function to handle camera click
private fun handleCameraClick(
    context: Context,
    takePictureLauncher: ActivityResultLauncher<Uri>,
    requestPermissionLauncher: ActivityResultLauncher<String>,
    showDialog: MutableState<Boolean>,
    tempImageUri: MutableState<Uri?>
) {
    // Closed first on both branches, so the dialog is gone before the permission prompt or the
    // camera appears.
    showDialog.value = false
    val permission = Manifest.permission.CAMERA
    // Checked at click time: with the permission already held the camera opens directly, otherwise
    // requestPermissionLauncher's callback opens it once the permission is granted.
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
        openCamera(context, takePictureLauncher) { uri -> tempImageUri.value = uri }
    } else {
        requestPermissionLauncher.launch(permission)
    }
}
