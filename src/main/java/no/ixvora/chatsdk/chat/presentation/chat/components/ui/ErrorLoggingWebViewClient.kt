/*
 * Logs WebView load failures for the embedded video player at error level, under the same "Video"
 * tag that Video.kt uses, and otherwise keeps the default WebViewClient behaviour.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

class ErrorLoggingWebViewClient : WebViewClient() {
    /**
     * Only the API 23 and later overload is overridden. It logs the error description and does not
     * call super.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        Logger.log(LogLevelEnum.ERROR, "Video", "Error loading page: ${error.description}")
    }
}
