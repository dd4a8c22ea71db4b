/*
 * Forwards its three arguments unchanged to WelcomePageAndComplianceWrapper, adding no state or
 * logic, so calling it composes exactly what that wrapper composes.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Re-invokes `WelcomePageAndComplianceWrapper` with the same arguments.
 */
@Composable
internal fun WelcomePageAndComplianceWrapperRestart(
    viewModel: MainScreenViewModel,
    navController: NavHostController,
    hideKeyboard: () -> Unit,
): Unit {
    WelcomePageAndComplianceWrapper(viewModel, navController, hideKeyboard)
}
