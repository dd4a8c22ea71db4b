package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import android.net.Uri
import java.io.File
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.data.FileStore

sealed class FormFieldValue {
    data class Text(
        val value: String, val displayValue: String? = null
    ) : FormFieldValue()

    data class Image(val uri: Uri) : FormFieldValue()

    data class Files(val uris: List<Uri>) : FormFieldValue()

    data class MultipleSelection(val selectedValues: List<String>) : FormFieldValue()

    // The value as the form stores it after submit: lists are joined with commas.
    fun getStringRepresentation(): String = when (this) {
        is Text -> value
        is Image -> uri.toString()
        is Files -> uris.joinToString(",")
        is MultipleSelection -> selectedValues.joinToString(",")
    }

    // An image counts as empty when it has no URI or its cached file has no content.
    fun isImageEmpty(): Boolean {
        /**
         * Resolved from the isolated Koin context on every call, even for variants that never use
         * it.
         */
        val fileStore = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get<FileStore>()
        when (this) {
            is Image -> {
                if (uri == Uri.EMPTY) {
                    return true
                }
                val rawFile = fileStore.cacheFileDescriptor(uri)
                // File.length() also returns 0 when the file does not exist, so a missing cache
                // file counts as empty.
                if (File(rawFile).length() == 0L) {
                    return true
                }
                return false
            }

            is Files -> {
                // Only the list size is checked; the files behind these URIs are not.
                return uris.isEmpty()
            }

            else -> return false
        }
    }
}
