/*
 * Holds an upload field's title and image-selected callback, and derives an accessibility id from
 * the title.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import android.net.Uri
import java.util.Locale

data class FileUploadData(
    val title: String = "Upload Image",
    val onImageSelected: (Uri) -> Unit = {}
) {
    // Spaces become underscores and the text is lowercased with the root locale, so "Upload Image"
    // yields "file_upload_upload_image", the same id an empty title gets.
    val accessibilityId: String
        get() = if (title.isEmpty()) {
            "file_upload_upload_image"
        } else {
            "file_upload_${title.replace(" ", "_").lowercase(Locale.ROOT)}"
        }
}
