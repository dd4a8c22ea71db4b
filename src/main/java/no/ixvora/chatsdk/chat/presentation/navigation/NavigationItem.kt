/*
 * Defines each chat screen's route pattern, with argument placeholders in braces, and gives
 * argument-taking screens a createRoute function that fills those placeholders to produce a
 * navigable route.
 */
package no.ixvora.chatsdk.chat.presentation.navigation

import android.net.Uri
import java.net.URLEncoder

sealed class NavigationItem(val route: String) {
    object Conversation : NavigationItem("MainScreen")
    object SettingsScreen : NavigationItem("Settings")
    object LanguageScreen : NavigationItem("Language")
    object WebViewScreen : NavigationItem("WebView?url={url}") {
        // Uri.encode matches the decoding that navigation applies to the argument.
        fun createRoute(url: String): String = "WebView?url=${Uri.encode(url)}"
    }
    object DownloadPreview : NavigationItem("DownloadPreview/{url}/{format}") {
        fun createRoute(url: String, format: String): String {
            // Form encoding turns "/" into "%2F" and spaces into "+", so the whole URL stays
            // inside the single {url} path segment.
            val encodedUrl = URLEncoder.encode(url, "UTF-8")
            return "DownloadPreview/$encodedUrl/$format"
        }
    }
    object ImageDetails : NavigationItem("ImageDetails/{imageUrl}") {
        fun createRoute(imageUrl: String): String {
            val encodedUrl = URLEncoder.encode(imageUrl, "UTF-8")
            return "ImageDetails/$encodedUrl"
        }
    }
    object FeedbackForm : NavigationItem("FeedbackForm/{triggerTypeString}") {
        /**
         * The trigger string is placed into the path as given, without encoding.
         */
        fun createRoute(triggerTypeString: String): String {
            return "FeedbackForm/$triggerTypeString"
        }
    }
}
