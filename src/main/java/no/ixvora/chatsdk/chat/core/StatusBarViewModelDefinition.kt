/*
 * Lets Koin build StatusBarViewModel, whose only dependency is the Session found in the isolated
 * context. The scope and parameters Koin supplies go unused.
 */
package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Builds the StatusBarViewModel singleton from the isolated Koin context
internal object StatusBarViewModelDefinition : Function2<Scope, ParametersHolder, StatusBarViewModel> {
  override fun invoke(
    scope: Scope,
    holder: ParametersHolder,
  ): StatusBarViewModel {
    val session: Session = KoinServiceLocator.koinOf(MyIsolatedKoinContext).get(Session::class, null, null)
    return StatusBarViewModel(session)
  }
}
