/*
 * Click handler that forwards to the view model's startOver call.
 */
package no.ixvora.chatsdk.chat.presentation.settings

private class StartOverAction(
    private val viewModel: SettingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.startOver()
    }
}
