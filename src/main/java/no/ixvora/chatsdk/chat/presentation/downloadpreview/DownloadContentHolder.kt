package no.ixvora.chatsdk.chat.presentation.downloadpreview

import no.ixvora.chatsdk.chat.sdk.data.entity.Format

/**
 * Singleton that holds the content to download until the preview screen reads it.
 */
object DownloadContentHolder {
    data class DownloadData(
        val content: String,
        val format: Format,
        val filePath: String
    )

    /**
     * Only one download is held; a second store overwrites the first.
     */
    private var downloadData: DownloadData? = null

    fun storeDownloadContent(content: String, format: Format, filePath: String) {
        downloadData = DownloadData(content, format, filePath)
    }

    /**
     * Reading keeps the data; null before storing or after clearing.
     */
    fun getDownloadContent(): DownloadData? = downloadData

    fun clearDownloadContent() {
        downloadData = null
    }
}
