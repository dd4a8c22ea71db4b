/*
 * Shows a URL in a full-size WebView composable. Attachment URLs under the configured base URL are
 * downloaded on the IO dispatcher with the session's kindly token header, base64-encoded and
 * loaded as an embed inside an HTML page. Other URLs are loaded directly by the WebView. The view
 * built in the factory is kept in a state holder so the download effect can hand its result to it.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import java.net.HttpURLConnection
import java.net.URL

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(url: String) {
    // Null until the AndroidView factory runs and stores the WebView it created.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // The base URL for the current environment, or its override, followed by "attachment/" must
    // prefix the url; this also stops the factory from calling loadUrl.
    val isAttachmentUrl = url.startsWith(Config.baseUrl(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride()) + "attachment/")

    // Attachment URLs of the chat service need the session token, so fetch them on the IO thread and show them as a data URL
    if (isAttachmentUrl) {
        // Keyed on url, so a new url cancels the running download and starts another.
        LaunchedEffect(url) {
            withContext(Dispatchers.IO) {
                var connection: HttpURLConnection? = null
                try {
                    val session = MyIsolatedKoinContext.koin.get<Session>()
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("kindly-chatbubble-token", session.kindlyToken)
                    connection.connect()

                    // Keeps only the media type, so "image/png; charset=x" becomes "image/png",
                    // and a missing type becomes octet-stream; it is HTML-encoded because it sits
                    // inside a quoted attribute.
                    val contentType = TextUtils.htmlEncode(connection.contentType?.split(";")?.first()?.trim() ?: "application/octet-stream")
                    // Reads the whole body into memory; use closes the stream afterwards.
                    val base64Data = Base64.encodeToString(connection.inputStream.use { it.readBytes() }, Base64.DEFAULT)
                    
                    // WebView calls must run on the main thread.
                    withContext(Dispatchers.Main) {
                        webViewState.value?.loadData(
                            "<html><body style='margin:0;padding:0;'><embed width='100%' height='100%' src='data:$contentType;base64,$base64Data'/></body></html>",
                            "text/html",
                            "utf-8"
                        )
                    }
                } catch (e: Exception) {
                    // Loading failures are ignored; the web view stays empty
                } finally {
                    // Runs after success or failure; connection is still null if the failure came
                    // before opening it.
                    connection?.disconnect()
                }
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.apply {
                        javaScriptEnabled = true
                        allowFileAccess = true
                        allowContentAccess = true
                        builtInZoomControls = true
                        displayZoomControls = false
                    }
                    // A plain WebViewClient keeps page navigation inside this view.
                    webViewClient = WebViewClient()
                    if (!isAttachmentUrl) {
                        loadUrl(url)
                    }
                    webViewState.value = this
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
