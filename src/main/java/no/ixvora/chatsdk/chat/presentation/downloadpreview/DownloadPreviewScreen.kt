/*
 * Shows an exported conversation in the chosen format and lets the user share it. The view model
 * comes from the isolated Koin context, and its state flow drives a loading, error or content
 * view. Opening the screen starts the download for the format, and leaving it clears the cached
 * content in DownloadContentHolder and resets the view model. Loaded content is rendered in a
 * WebView that cannot navigate and gets empty responses for external requests. Content that looks
 * like JSON is first wrapped in an HTML page whose inline script pretty-prints and colours it. The
 * share button sends the file at the loaded state's path through a FileProvider URI.
 */
package no.ixvora.chatsdk.chat.presentation.downloadpreview

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController

import java.io.ByteArrayInputStream
import java.io.File

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.isolatedKoin
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.presentation.components.SimpleTopBar
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

import org.json.JSONObject

/**
 * Tag passed to every Logger call in this file, so all of its verbose output can be filtered
 * together.
 */
private const val TAG = "DownloadPreviewScreen"

@Composable
fun DownloadPreviewScreen(
    navController: NavHostController,
    format: Format,
) {
    // These verbose logs run on every recomposition, not once per screen visit, so their volume
    // follows how often the state changes.
    Logger.log(LogLevelEnum.VERBOSE, TAG, " === SCREEN RECOMPOSING ===")
    Logger.log(LogLevelEnum.VERBOSE, TAG, " Screen composing with format: ${format.name}")
    Logger.log(LogLevelEnum.VERBOSE, TAG, " NavController: ${navController.hashCode()}")

    // The instance is looked up on every composition rather than remembered. The hashCode log
    // below shows whether successive compositions receive the same object.
    val viewModel = MyIsolatedKoinContext.isolatedKoin.get<DownloadPreviewViewModel>()
    Logger.log(LogLevelEnum.VERBOSE, TAG, " ViewModel: ${viewModel.hashCode()}")

    // Reading uiStateWrapper.value in the body subscribes this composable, so each new state from
    // the view model triggers a recomposition and a new pass through the when below.
    val uiStateWrapper = viewModel.uiState.collectAsState()

    Logger.log(LogLevelEnum.VERBOSE, TAG, " ======= UI STATE OBSERVATION =======")

    // Keyed on Unit, so the screen view is tracked once each time the screen enters composition,
    // not on each recomposition.
    LaunchedEffect(Unit) {
        MetricsService.trackScreenView("download_preview")
    }

    Logger.log(LogLevelEnum.VERBOSE, TAG, " Current UI state: ${uiStateWrapper.value}")
    Logger.log(LogLevelEnum.VERBOSE, TAG, " Current UI state class: ${uiStateWrapper.value::class.simpleName}")

    // Download content when screen opens
    LaunchedEffect(format) {
        Logger.log(LogLevelEnum.VERBOSE, TAG, " === LaunchedEffect TRIGGERED ===")
        Logger.log(LogLevelEnum.VERBOSE, TAG, " LaunchedEffect format: ${format.name}")
        Logger.log(LogLevelEnum.VERBOSE, TAG, " About to call downloadAndDisplayContent...")
        // The effect is keyed on format. If the same screen instance receives a different format,
        // this coroutine is cancelled and restarted, and the download is requested again for the
        // new value.
        viewModel.downloadAndDisplayContent(format)
        Logger.log(LogLevelEnum.VERBOSE, TAG, " === LaunchedEffect COMPLETED ===")
    }

    // Clean up when screen is disposed
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition. The cached download is cleared and the view
        // model state is reset, so the next visit does not begin from the previous export's state.
        onDispose {
            Logger.log(LogLevelEnum.VERBOSE, TAG, " Screen disposed, clearing cached content and resetting ViewModel state")
            DownloadContentHolder.clearDownloadContent()
            viewModel.resetState()
        }
    }

    // The title uses the configured language string when LanguageConfigs returns one, and
    // otherwise falls back to the bundled download_conversation resource.
    Scaffold(
        topBar = {
            SimpleTopBar(
                title =
                    LanguageConfigs.getLanguage(ItemLanguage.DownloadButton)
                        ?: stringResource(R.string.download_conversation),
                onBackClick = {
                    MainNavigationCoordinator.popCurrentViewController()
                },
                actions = {
                    val context = LocalContext.current
                    IconButton(
                        onClick = {
                            shareDownloadedFile(context, uiStateWrapper.value)
                        },
                        modifier =
                            Modifier.semantics {
                                // Test tags and content descriptions on this screen are set
                                // through semantics so UI tests and accessibility services can
                                // find each element.
                                testTag = "button_share_download"
                                contentDescription = "Share downloaded conversation"
                            },
                        content = {
                            Icon(
                                imageVector = Icons.Filled.Share,
                                contentDescription = "Share",
                            )
                        },
                    )
                },
            )
        },
    ) { paddingValues ->
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
        ) {
            // Binding the state to a local val allows the smart cast to reach message, content and
            // filePath. Any state other than these three renders an empty box.
            when (val state = uiStateWrapper.value) {
                is DownloadPreviewUiState.Loading -> {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, " Displaying loading state")
                    CircularProgressIndicator(
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .semantics {
                                    testTag = "indicator_download_loading"
                                    contentDescription = "Loading download preview"
                                },
                        color = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                    )
                }

                is DownloadPreviewUiState.Error -> {
                    // The message is only logged. The user always sees the generic
                    // error_connection text, whatever caused the failure.
                    Logger.log(LogLevelEnum.VERBOSE, TAG, " Displaying error state - ${state.message}")
                    Text(
                        text = stringResource(R.string.error_connection),
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .semantics {
                                    testTag = "text_download_error"
                                    contentDescription = "Download error message"
                                },
                    )
                }

                is DownloadPreviewUiState.ContentLoaded -> {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, " Displaying content - Content length: ${state.content.length}")
                    // The view receives only the content string. The filePath field of the same
                    // state is used by the share button instead.
                    ChatWebView(
                        content = state.content,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .semantics {
                                    testTag = "view_download_content"
                                    contentDescription = "Download preview content"
                                },
                    )
                }

                else -> { /* Nothing to display for other states */
                }
            }
        }
    }
}

/**
 * Renders the given string in a WebView that stays on the loaded page. JSON-looking input is first
 * wrapped in a highlighting HTML page. The factory builds and configures the view once. The update
 * block calls loadDataWithBaseURL with a null base URL on the first composition and again on later
 * recompositions, including each time htmlContent changes.
 */
@Composable
private fun ChatWebView(
    content: String,
    modifier: Modifier = Modifier,
) {
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Check if content is JSON and wrap it in HTML with syntax highlighting
    val htmlContent =
        remember(content) {
            // Recomputed only when content changes. For example, "  {\"a\":1}" is wrapped in the
            // JSON page, while "<html>…</html>" is passed through unchanged.
            if (isJsonContent(content)) {
                formatJsonAsHtml(content)
            } else {
                content
            }
        }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webViewClient =
                    object : WebViewClient() {
                        // True until the first onPageFinished. After that, onPageStarted stops any
                        // page whose URL begins with http.
                        private var isInitialLoad = true

                        // Both the String overload and the WebResourceRequest overload return
                        // true, so link taps and redirects never navigate the view on either
                        // callback path.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            url: String?,
                        ): Boolean = true.also { Logger.log(LogLevelEnum.VERBOSE, TAG, " Navigation attempt blocked - URL: $url") }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): Boolean = true.also { Logger.log(LogLevelEnum.VERBOSE, TAG, " Navigation request blocked - URL: ${request?.url}") }

                        override fun onPageStarted(
                            view: WebView?,
                            url: String?,
                            favicon: android.graphics.Bitmap?,
                        ) {
                            Logger.log(LogLevelEnum.VERBOSE, TAG, " Page loading started - URL: $url, isInitial: $isInitialLoad")

                            // Block any attempts to navigate away from our loaded content
                            if (!isInitialLoad && url != null && (url.startsWith("http") || url.startsWith("https"))) {
                                // The initial load is let through unconditionally. Once
                                // isInitialLoad is false, an http or https start is halted with
                                // stopLoading before the superclass sees it.
                                Logger.log(LogLevelEnum.VERBOSE, TAG, " Preventing non-initial navigation to: $url")
                                view?.stopLoading()
                                return
                            }

                            super.onPageStarted(view, url, favicon)
                        }

                        override fun onPageFinished(
                            view: WebView?,
                            url: String?,
                        ) {
                            Logger.log(LogLevelEnum.VERBOSE, TAG, " Page load finished - URL: $url")
                            // Cleared after the first finish, so only the first page load is
                            // exempt from the block in onPageStarted.
                            isInitialLoad = false
                            super.onPageFinished(view, url)
                        }

                        override fun shouldInterceptRequest(
                            view: WebView?,
                            request: WebResourceRequest?,
                        ): WebResourceResponse? {
                            val url = request?.url?.toString()
                            Logger.log(LogLevelEnum.VERBOSE, TAG, " Resource request intercepted - URL: $url")

                            // Let font requests through
                            if (url?.contains("fonts.gstatic.com") == true) {
                                Logger.log(LogLevelEnum.VERBOSE, TAG, " Allowing font request: $url")
                                return super.shouldInterceptRequest(view, request)
                            }

                            // Block all other external requests
                            if (url?.startsWith("http://") == true || url?.startsWith("https://") == true) {
                                Logger.log(LogLevelEnum.VERBOSE, TAG, " Blocking external request: $url")
                                // Returning a response instead of null stops the WebView from
                                // fetching the resource. The page receives an empty body rather
                                // than a load error.
                                return WebResourceResponse(
                                    "text/plain",
                                    "utf-8",
                                    ByteArrayInputStream("".toByteArray()),
                                )
                            }

                            return super.shouldInterceptRequest(view, request)
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: android.webkit.WebResourceError?,
                        ) {
                            // The WebResourceError description is read only on API 23 and above,
                            // where this overload of onReceivedError is delivered. On older levels
                            // a fixed text is logged instead.
                            val errorDescription =
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    error?.description?.toString()
                                } else {
                                    "Error details not available on API < 23"
                                }
                            Logger.log(LogLevelEnum.VERBOSE, TAG, " WebView error - Request: ${request?.url}, Error: $errorDescription")
                            super.onReceivedError(view, request, error)
                        }
                    }

                // Configure WebSettings
                settings.apply {
                    // JavaScript is needed by the inline script in the page built by
                    // formatJsonAsHtml. Without it, the pre element there would stay empty.
                    javaScriptEnabled = true // Enable for JSON formatting
                    domStorageEnabled = false // Disable DOM storage
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    builtInZoomControls = false
                    displayZoomControls = false
                    setSupportZoom(false)

                    // Disable file access
                    allowFileAccess = false
                    allowContentAccess = false
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false

                    // Disable mixed content (HTTP on HTTPS)
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

                    // Disable cache
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }

                // Consume long clicks
                setOnLongClickListener { true }

                // Disable focus
                isFocusable = false
                // Together with the consumed long click above, the view takes no focus and starts
                // no long-press action such as text selection.
                isFocusableInTouchMode = false

                // The created WebView is stored in the remembered state holder, which keeps it
                // across recompositions of this composable.
                webViewRef.value = this
            }
        },
        modifier = modifier,
        update = { webView ->
            Logger.log(LogLevelEnum.VERBOSE, TAG, " Loading HTML content - Length: ${htmlContent.length} chars")
            // Load the content as data
            webView.loadDataWithBaseURL(
                null,
                htmlContent,
                "text/html",
                "UTF-8",
                null,
            )
        },
    )
}

/**
 * Check if the content looks like JSON by its surrounding brackets
 */
private fun isJsonContent(content: String): Boolean {
    // Trimming first means leading or trailing whitespace does not defeat the check. "  [1,2]\n"
    // passes, "{abc" fails, and "{not json}" passes even though parsing it later fails in the page
    // script.
    val trimmed = content.trim()
    return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
           (trimmed.startsWith("[") && trimmed.endsWith("]"))
}

/**
 * Format JSON content as HTML with syntax highlighting
 */
private fun formatJsonAsHtml(jsonContent: String): String {
    // JSONObject.quote turns the raw text into a double-quoted, escaped string literal. That
    // literal is inserted twice into the script through the Kotlin $escapedJson template. The
    // script parses it with JSON.parse and re-indents it by 2 spaces. syntaxHighlight escapes &, <
    // and > before wrapping tokens in spans. A quoted token ending in a colon becomes json-key, so
    // in "name": "A" the first part is a key and the second a string. Bare true, false, null and
    // numbers get their own classes. If parsing fails, the catch branch sets textContent, so the
    // raw text is shown without being interpreted as HTML.
    val escapedJson = JSONObject.quote(jsonContent)
    return """
<!DOCTYPE html>
<html>
<head>
	<meta charset="UTF-8">
	<meta name="viewport" content="width=device-width, initial-scale=1.0">
	<style>
		body {
			margin: 0;
			padding: 16px;
			font-family: 'Courier New', Courier, monospace;
			font-size: 14px;
			line-height: 1.6;
			background-color: #ffffff;
			color: #000000;
		}
		@media (prefers-color-scheme: dark) {
			body {
				background-color: #1e1e1e;
				color: #d4d4d4;
			}
		}
		pre {
			margin: 0;
			white-space: pre-wrap;
			word-wrap: break-word;
		}
		.json-key {
			color: #0451a5;
			font-weight: bold;
		}
		@media (prefers-color-scheme: dark) {
			.json-key {
				color: #9cdcfe;
			}
		}
		.json-string {
			color: #a31515;
		}
		@media (prefers-color-scheme: dark) {
			.json-string {
				color: #ce9178;
			}
		}
		.json-number {
			color: #098658;
		}
		@media (prefers-color-scheme: dark) {
			.json-number {
				color: #b5cea8;
			}
		}
		.json-boolean {
			color: #0000ff;
		}
		@media (prefers-color-scheme: dark) {
			.json-boolean {
				color: #569cd6;
			}
		}
		.json-null {
			color: #0000ff;
		}
		@media (prefers-color-scheme: dark) {
			.json-null {
				color: #569cd6;
			}
		}
	</style>
</head>
<body>
	<pre id="json-content"></pre>
	<script>
		// Pretty print and syntax highlight JSON
		function syntaxHighlight(json) {
			if (typeof json !== 'string') {
				json = JSON.stringify(json, null, 2);
			}
			json = json.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
			return json.replace(/("(\\u[a-zA-Z0-9]{4}|\\[^u]|[^\\"])*"(\s*:)?|\b(true|false|null)\b|-?\d+(?:\.\d*)?(?:[eE][+\-]?\d+)?)/g, function (match) {
				var cls = 'json-number';
				if (/^"/.test(match)) {
					if (/:$/.test(match)) {
						cls = 'json-key';
					} else {
						cls = 'json-string';
					}
				} else if (/true|false/.test(match)) {
					cls = 'json-boolean';
				} else if (/null/.test(match)) {
					cls = 'json-null';
				}
				return '<span class="' + cls + '">' + match + '</span>';
			});
		}

		try {
			const jsonString = $escapedJson;
			const jsonObj = JSON.parse(jsonString);
			const prettyJson = JSON.stringify(jsonObj, null, 2);
			document.getElementById('json-content').innerHTML = syntaxHighlight(prettyJson);
		} catch (e) {
			// If parsing fails, just display raw content
			document.getElementById('json-content').textContent = $escapedJson;
		}
	</script>
</body>
</html>
		""".trimIndent()
}

/**
 * Called with the state as it is at click time. A file is shared only when that state is
 * ContentLoaded and its filePath exists on disk. Any other case is just logged.
 */
private fun shareDownloadedFile(
    context: Context,
    uiState: DownloadPreviewUiState,
) {
    try {
        when (uiState) {
            is DownloadPreviewUiState.ContentLoaded -> {
                val file = File(uiState.filePath)
                if (file.exists()) {
                    // The authority is the app package name plus ".fileprovider". getUriForFile
                    // needs a provider declared with that authority whose paths cover the file,
                    // and throws otherwise. That exception lands in the catch below.
                    val uri =
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file,
                        )

                    val shareIntent =
                        Intent(Intent.ACTION_SEND).apply {
                            // The extension is compared in lower case. "export.HTML" gives
                            // text/html, "export.json" gives application/json, and "export.txt" or
                            // a name with no extension gives text/plain.
                            type =
                                when {
                                    file.extension.lowercase() == "html" -> "text/html"
                                    file.extension.lowercase() == "json" -> "application/json"
                                    else -> "text/plain"
                                }
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "Chat Export - ${file.nameWithoutExtension}")
                            // Grants the receiving app temporary read access to the content URI in
                            // EXTRA_STREAM. Without it, the target could not open the file.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                    // The chooser lists every app that accepts ACTION_SEND for this MIME type. The
                    // success log is written once startActivity returns, not when the target app
                    // finishes.
                    context.startActivity(Intent.createChooser(shareIntent, "Share Chat Export"))
                    Logger.log(LogLevelEnum.VERBOSE, TAG, " File shared successfully - ${file.name}")
                } else {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, " File not found for sharing - ${uiState.filePath}")
                }
            }
            else -> {
                Logger.log(LogLevelEnum.VERBOSE, TAG, " No content loaded to share")
            }
        }
    } catch (e: Exception) {
        // Any exception, such as one from getUriForFile or startActivity, is logged and its stack
        // trace printed. It is then swallowed, so a failed share leaves the screen as it was.
        Logger.log(LogLevelEnum.VERBOSE, TAG, " Error sharing file - ${e.message}")
        e.printStackTrace()
    }
}
