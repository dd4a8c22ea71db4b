package no.ixvora.chatsdk.chat.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream

/**
 * The SDK's files in the app's cache: picked attachments copied there for upload, downloaded
 * attachments, and exported conversations.
 */
class FileStore(private val context: Context) {

    /** Copies the picked content at [uri] into the cache and returns the copy's path. */
    fun cacheFileDescriptor(uri: Uri): String {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.substringAfterLast('/') else null }
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "attachment"
        val file = File(File(context.cacheDir, "uploads").apply { mkdirs() }, name)
        context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }

    fun getMime(uri: Uri): String? = context.contentResolver.getType(uri) ?: getMime(uri.toString())

    fun getMime(path: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase())

    fun getNameFile(path: String): String = File(path).name

    fun sizeInKb(file: File): Double = file.length() / 1024.0

    /** Writes the downloaded [stream] of [url] to the cache and returns the file's path. */
    fun downloadFile(url: String, stream: InputStream): String {
        val name = Uri.parse(url).lastPathSegment?.substringAfterLast('/') ?: "download"
        val file = File(File(context.cacheDir, "downloads").apply { mkdirs() }, name)
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }

    /** Writes [data] to the file [path] in the cache and returns the file's path. */
    fun writeTextToFile(path: String, data: String): String {
        val file = File(context.cacheDir, path)
        file.writeText(data)
        return file.absolutePath
    }
}

/** Null when a picked file can be sent, otherwise why not: it must have a type and some content. */
fun validateAttachment(mimeType: String, fileSizeKB: Double): String? = when {
    mimeType.isBlank() -> "This file type is not supported"
    fileSizeKB <= 0.0 -> "The file is empty"
    else -> null
}
