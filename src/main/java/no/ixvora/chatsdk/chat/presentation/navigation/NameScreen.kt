/*
 * Defines seven fixed screen identifiers as enum constants, in declared order.
 */
package no.ixvora.chatsdk.chat.presentation.navigation

enum class NameScreen {
    MainScreen,
    Settings,
    ImageDetails,
    Language,
    WebView,
    DownloadPreview,
    FeedbackForm
}
