/*
 * Click handler that asks the supplied navigation callback to show the language screen.
 */
package no.ixvora.chatsdk.chat.presentation.settings

private class NavigateToLanguageAction(
    private val onNavigate: (ScreenType) -> Unit
) : () -> Unit {
    override fun invoke() {
        onNavigate(ScreenType.Language)
    }
}
