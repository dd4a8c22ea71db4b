/*
 * Configures a file upload field and derives an id string from its title.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import android.net.Uri

data class FileUploadData(
    val title: String = "Upload Image",
    val maxFiles: Int = 5,
    val onFilesChanged: (List<Uri>) -> Unit = {}
) {
    val accessibilityId: String
        get() {
            // An empty title falls back to upload_image, so an empty title and the default "Upload
            // Image" both give file_upload_upload_image.
            val sanitizedTitle = title.takeIf { it.isNotEmpty() }
                ?.replace(" ", "_")?.lowercase() ?: "upload_image"
            return "file_upload_$sanitizedTitle"
        }
}
