/*
 * Applies a language choice in two places: first the Compose state the screen reads, then the
 * LanguageViewModel.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.runtime.MutableState
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.presentation.language.LanguageViewModel

/**
 * `{ newLanguage -> currentLanguageCode = newLanguage; LanguageViewModel.setLanguage(newLanguage) }`
 * — captures `currentLanguageCode`.
 */
internal class LanguageChangeHandler(
    private val currentLanguageCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newLanguage: String) {
        currentLanguageCode.value = newLanguage
        // The view model is fetched from the isolated Koin context on each call rather than held,
        // so each change goes to whatever instance that context returns then.
        KoinServiceLocator.getKoin(MyIsolatedKoinContext).get<LanguageViewModel>().setLanguage(newLanguage)
    }
}
