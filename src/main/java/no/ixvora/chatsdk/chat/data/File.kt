/*
 * Turns local file paths into OkHttp request bodies for upload, either as a multipart form part or
 * as a raw body, and adds small cache-file helpers. When no MIME type is given, it is guessed from
 * the file extension, and for multipart the MIME type also picks the form field name.
 */
package no.ixvora.chatsdk.chat.data

import android.content.Context
import android.webkit.MimeTypeMap
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Only builds the path inside the app cache directory; nothing is created on disk.
 */
fun createFileInCache(context: Context, fileName: String): File =
    File(context.cacheDir, fileName)

/**
 * Deletes any existing file at this path and returns the same File for chaining; the result of the
 * delete is ignored.
 */
fun File.flush(): File {
    if (exists()) {
        delete()
    }
    return this
}

fun getMultipartFromFilePath(path: String, mimeType: String? = null): MultipartBody.Part {
    val file = File(path)
    val detectedMimeType = mimeType ?: getMimeTypeFromFile(file)
    val fieldName = getFormFieldName(detectedMimeType)
    // A MIME string that cannot be parsed becomes a null media type rather than an error.
    val requestBody = file.asRequestBody(detectedMimeType.toMediaTypeOrNull())
    return MultipartBody.Part.createFormData(fieldName, file.name, requestBody)
}

fun getRawRequestBodyFromFilePath(path: String, mimeType: String? = null): RequestBody {
    val file = File(path)
    val detectedMimeType = mimeType ?: getMimeTypeFromFile(file)
    return file.asRequestBody(detectedMimeType.toMediaTypeOrNull())
}

/**
 * The extension is lowercased, so "PHOTO.JPG" matches "jpg". An empty answer from the platform
 * counts as missing, and unknown or absent extensions end as application/octet-stream.
 */
private fun getMimeTypeFromFile(file: File): String {
    val extension = file.extension.lowercase()
    // Fall back to a fixed table when the platform map has no entry
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        ?.takeIf { it.isNotEmpty() }
        ?: when (extension) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "tiff", "tif" -> "image/tiff"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            "mp4" -> "video/mp4"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "wmv" -> "video/x-ms-wmv"
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "txt" -> "text/plain"
            "csv" -> "text/csv"
            "zip" -> "application/zip"
            "rar" -> "application/vnd.rar"
            "7z" -> "application/x-7z-compressed"
            "tar" -> "application/x-tar"
            "gz" -> "application/gzip"
            "json" -> "application/json"
            "xml" -> "application/xml"
            else -> "application/octet-stream"
        }
}

/**
 * Checks run top to bottom and the first match wins. For example, application/gzip hits the "zip"
 * check and becomes "archive", and the docx type contains "word", so it becomes "document".
 */
private fun getFormFieldName(mimeType: String): String {
    return when {
        mimeType.startsWith("image/") -> "image"
        mimeType.startsWith("audio/") -> "audio"
        mimeType.startsWith("video/") -> "video"
        mimeType == "application/pdf" -> "document"
        mimeType.contains("word") -> "document"
        mimeType.contains("excel") -> "document"
        mimeType.contains("powerpoint") -> "document"
        mimeType.contains("zip") || mimeType.contains("rar") || mimeType.contains("compressed") -> "archive"
        // Text types map to "document". Anything unmatched, such as application/octet-stream or
        // application/json, falls through to "file".
        mimeType.startsWith("text/") -> "document"
        else -> "file"
    }
}
