/*
 * Lets a form field collect attachments from the photo picker, the document picker or the camera,
 * up to input.maxFiles, and shows them as a list of removable rows. Each launcher callback runs
 * returned content URIs through validateUri, which passes the MIME type and size in KB to
 * validateAttachment and toasts any error. Accepted URIs go into the shared selectedItems state
 * list, and a copy is then reported through input.onFilesChanged. The camera path first checks or
 * requests the CAMERA permission; openCamera then creates a cache file, wraps it in a FileProvider
 * URI, stores it in tempImageUri and launches TakePicture, whose callback reads that stored URI
 * back.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import no.ixvora.chatsdk.chat.KindlySDKConfig
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.data.validateAttachment
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetDialog
import no.ixvora.chatsdk.chat.presentation.components.ActionSheetItem
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import java.io.File

/**
 * Returns the error text from validateAttachment, or null when the attachment passes. An unknown
 * MIME type becomes an empty string, and the size is statSize divided by 1024, so a 2,560,000-byte
 * file is 2500.0 KB.
 */
private fun validateUri(context: Context, uri: Uri): String? {
    val resolver = context.contentResolver
    val mimeType = resolver.getType(uri) ?: ""
    val fileSizeInKB: Double =
        try {
            // If no descriptor is returned, or opening one throws, the size becomes 0.0 so the
            // pick continues instead of crashing.
            resolver.openFileDescriptor(uri, "r")?.use { fd ->
                fd.statSize / 1024.0
            } ?: 0.0
        } catch (e: Exception) {
            0.0
        }
    return validateAttachment(mimeType, fileSizeInKB)
}

/**
 * Chooses between a thumbnail and a generic icon for a row; a URI whose type the resolver cannot
 * report counts as a non-image.
 */
private fun isImageMimeType(context: Context, uri: Uri): Boolean {
    val type = context.contentResolver.getType(uri) ?: ""
    return type.startsWith("image/")
}

/**
 * Reads OpenableColumns.DISPLAY_NAME from the first row of a content query. If there is no cursor,
 * the column is missing, the result is empty or the query throws, it falls back to the URI's last
 * path segment and finally to the literal "file".
 */
private fun getFileName(
    context: Context,
    uri: Uri,
): String {
    var result: String? = null
    try {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider omits the column, so this check keeps
            // the read away from an invalid index.
            if (column >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(column)
            }
        }
    } catch (e: Exception) {
        // best-effort; fall through to lastPathSegment
    }
    return result ?: uri.lastPathSegment ?: "file"
}

/**
 * Owns the selection state for one upload field. selectedItems is held only by remember, so unlike
 * tempImageUri it is not restored when the activity is recreated.
 */
@Composable
fun FileUploadComponent(input: FileUploadData) {
    val selectedItems = remember { mutableStateListOf<Uri>() }
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    // Saveable so the target URI survives activity recreation while the camera app is in front;
    // the TakePicture callback receives only a success flag and has to read the URI from here.
    var tempImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Resolved once from the SDK's own Koin instance; the two flags decide whether the dialog
    // offers the camera and photo library entries.
    val config = remember { MyIsolatedKoinContext.koin.get<KindlySDKConfig>() }
    val cameraAccess = config.allowCameraAccess
    val photoLibAccess = config.allowPhotoLibraryAccess

    // Read at composition; the launcher callbacks see the value from the latest composition. With
    // maxFiles 5 and 3 selected this is 2, so picking 4 items keeps only the first 2 accepted ones.
    val remainingSlots = (input.maxFiles - selectedItems.size).coerceAtLeast(0)

    // The picker is given input.maxFiles as its own limit. The callback then trims to
    // remainingSlots, skips URIs that fail validation without using a slot, and skips URIs already
    // in the list.
    val launcherGallery =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(input.maxFiles),
        ) { uris ->
            var added = 0
            uris.forEach { uri ->
                if (added >= remainingSlots) return@forEach
                val error = validateUri(context, uri)
                if (error != null) {
                    context.showToast(error)
                    return@forEach
                }
                // Duplicates do not use a slot: with 2 slots and a pick of A (already selected), B
                // and C, both B and C are added.
                if (!selectedItems.contains(uri)) {
                    selectedItems.add(uri)
                    added++
                }
            }
            // Reported after every picker result, including an empty one from a cancelled pick, so
            // the listener receives a fresh copy of the current list.
            input.onFilesChanged(selectedItems.toList())
        }

    // Same acceptance rules as the gallery launcher, but the document picker is given no count, so
    // remainingSlots is the only cap here.
    val launcherFiles =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris ->
            var added = 0
            uris.forEach { uri ->
                if (added >= remainingSlots) return@forEach
                val error = validateUri(context, uri)
                if (error != null) {
                    context.showToast(error)
                    return@forEach
                }
                if (!selectedItems.contains(uri)) {
                    selectedItems.add(uri)
                    added++
                }
            }
            input.onFilesChanged(selectedItems.toList())
        }

    val launcherCamera =
        rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { success ->
            val capturedUri = tempImageUri
            // Reads the URI that openCamera stored before launching; a false success flag or a
            // missing stored URI leads to the failure toast.
            if (success && capturedUri != null) {
                val error = validateUri(context, capturedUri)
                if (error != null) {
                    context.showToast(error)
                    return@rememberLauncherForActivityResult
                }
                // Each capture writes to a new temp file from createTempFile, so its URI differs
                // from any URI already in the list.
                selectedItems.add(capturedUri)
                input.onFilesChanged(selectedItems.toList())
            } else {
                Toast.makeText(context, "Failed to capture image", Toast.LENGTH_LONG).show()
            }
        }

    // Used only when CAMERA is not yet granted. On grant it goes straight into openCamera, so the
    // user does not have to tap the camera option again.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                openCamera(context, launcherCamera) { uri -> tempImageUri = uri }
            } else {
                context.showToast("Camera permission is required to take pictures")
            }
        }

    // Every click handler sets showDialog to false before launching, so the sheet is not shown
    // again when the result causes a recomposition.
    if (showDialog) {
        openSelectionDialog(
            showCameraOption = cameraAccess,
            showGalleryOption = photoLibAccess,
            showFilesOption = true,
            onCameraClick = {
                showDialog = false
                val permission = Manifest.permission.CAMERA
                if (ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    openCamera(context, launcherCamera) { uri -> tempImageUri = uri }
                } else {
                    cameraPermissionLauncher.launch(permission)
                }
            },
            onGalleryClick = {
                showDialog = false
                launcherGallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onFilesClick = {
                showDialog = false
                launcherFiles.launch(arrayOf("*/*"))
            },
            onDismiss = { showDialog = false },
        )
    }

    // With maxFiles 3 and 3 selected, remainingSlots is 0, so the box drops its click handler,
    // fades to 40% opacity and announces that the limit is reached.
    val isFull = remainingSlots <= 0
    Column(verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .then(if (!isFull) Modifier.clickable { showDialog = true } else Modifier)
                    .alpha(if (isFull) 0.4f else 1f)
                    .semantics {
                        testTag = input.accessibilityId
                        contentDescription = if (!isFull) "Upload file, tap to select" else "File limit reached"
                    },
        ) {
            // Draws only a dashed 4 dp outline, 10 px dashes with 10 px gaps, in the button
            // background colour; the inside of the box is not filled.
            Canvas(
                modifier =
                    Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(12.dp)),
            ) {
                val bgColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
                drawRoundRect(
                    color = bgColor,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style =
                        Stroke(
                            width = 4.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f),
                        ),
                )
            }

            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The title colour is picked between white and black by readableTextColor against
                // the input background colour.
                val bgColor = ColorKindly.getKindlyColor(ItemColor.ColorInputBackground)
                Text(
                    text = input.title,
                    color = ColorUtils.readableTextColor(bgColor, Color.White, Color.Black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // One row per selected URI; the index from this pass is the position the row's remove
        // button deletes.
        selectedItems.forEachIndexed { index, uri ->
            Spacer(modifier = Modifier.height(8.dp))

            val generalShade = ColorUtils.generateSubtleShade(ColorKindly.getKindlyColor(ItemColor.ColorInputBackground))
            // Keyed on the URI so the content query for the name runs once per file rather than on
            // every recomposition.
            val filename = remember(uri) { getFileName(context, uri) }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(generalShade)
                        .padding(horizontal = 8.dp, vertical = 0.dp),
            ) {
                // Image URIs get a 40 dp cropped Coil thumbnail; anything else gets a padded
                // generic icon tinted for contrast with the row shade.
                val isImage = isImageMimeType(context, uri)
                if (isImage) {
                    val painter =
                        rememberAsyncImagePainter(
                            ImageRequest
                                .Builder(context)
                                .data(uri)
                                .crossfade(true)
                                // framework drawable resource id
                                .error(17301624)
                                .build(),
                        )
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        // framework drawable resource id
                        painter = painterResource(17301582),
                        contentDescription = "File",
                        modifier = Modifier.size(40.dp).padding(8.dp),
                        tint = ColorUtils.readableTextColor(generalShade, Color.White, Color.Black),
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = filename,
                    modifier = Modifier.weight(1f),
                    color = ColorUtils.readableTextColor(generalShade, Color.White, Color.Black),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Spacer(modifier = Modifier.width(8.dp))

                // Removes by position and reports the shortened list; later rows move up and take
                // new indices and test tags on the next composition.
                IconButton(
                    onClick = {
                        selectedItems.removeAt(index)
                        input.onFilesChanged(selectedItems.toList())
                    },
                    modifier =
                        Modifier.size(20.dp).semantics {
                            testTag = "button_remove_file_$index"
                            contentDescription = "Remove file"
                        },
                ) {
                    Text("X", fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Builds the action sheet entries in a fixed order (photo library, camera, files), including only
 * the enabled ones, and passes them with the dismiss callback to ActionSheetDialog.
 * showFilesOption defaults to false, and when onFilesClick is null the Files entry does nothing
 * when tapped.
 */
@Composable
fun openSelectionDialog(
    showCameraOption: Boolean,
    showGalleryOption: Boolean,
    showFilesOption: Boolean = false,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onFilesClick: (() -> Unit)? = {},
    onDismiss: () -> Unit,
) {
    val options =
        buildList {
            if (showGalleryOption) {
                add(
                    ActionSheetItem(
                        text = "Photo library",
                        drawableIcon = R.drawable.kindly_ic_frame,
                        onClick = onGalleryClick,
                    ),
                )
            }
            if (showCameraOption) {
                add(
                    ActionSheetItem(
                        text = "Camera",
                        drawableIcon = R.drawable.kindly_ic_zoom,
                        onClick = onCameraClick,
                    ),
                )
            }
            if (showFilesOption) {
                add(
                    ActionSheetItem(
                        text = "Files",
                        // framework drawable resource id
                        drawableIcon = 17301582,
                        onClick = { onFilesClick?.invoke() },
                    ),
                )
            }
        }

    ActionSheetDialog(
        title = "Select file source",
        message = "Choose where you want to select the file from.",
        items = options,
        onDismiss = onDismiss,
    )
}

/**
 * Creates an empty .jpg temp file in the external cache, or in the internal cache when
 * externalCacheDir is null. It exposes the file through a FileProvider whose authority is the
 * package name plus ".fileprovider"; getUriForFile throws if no such provider is configured. Any
 * exception is printed and shown as a toast, and the camera is not launched.
 */
private fun openCamera(
    context: Context,
    launcher: ActivityResultLauncher<Uri>,
    tempImageUriSetter: (Uri) -> Unit,
) {
    try {
        val photoFile = File.createTempFile("temp_image", ".jpg", context.externalCacheDir ?: context.cacheDir)
        val photoUri =
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                photoFile,
            )
        // Grants read and write access on the file URI to the package that resolves
        // ACTION_IMAGE_CAPTURE, so the camera app can write the photo.
        context.grantUriPermission(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager)?.packageName ?: "",
            photoUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // Set before launch because TakePicture returns only a Boolean, and the result callback
        // needs this URI to find the photo.
        tempImageUriSetter(photoUri)
        launcher.launch(photoUri)
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Error opening camera: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
