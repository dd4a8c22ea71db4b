package no.ixvora.chatsdk.chat.core

import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.downloadpreview.DownloadPreviewViewModel
import no.ixvora.chatsdk.chat.presentation.downloadscreen.DownloadConversationViewModel
import no.ixvora.chatsdk.chat.presentation.language.LanguageViewModel
import no.ixvora.chatsdk.chat.presentation.mainscreen.MainScreenViewModel
import no.ixvora.chatsdk.chat.presentation.settings.SettingViewModel
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

import org.koin.dsl.module

// Dependencies are resolved from the SDK's isolated Koin context, not the host app's.
val vmModule = module {
    single { StatusBarViewModel() }
    // A single, so every lookup in this context returns the same ChatViewModel and its state lasts
    // as long as the context.
    single {
        ChatViewModel(
            MyIsolatedKoinContext.koin.get<ChatManager>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>(),
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<LocalDataStore>(),
            MyIsolatedKoinContext.koin.get<NetworkCalls>()
        )
    }
    // A factory, so each lookup builds a new instance and no state carries over between lookups.
    factory {
        DownloadConversationViewModel(
            MyIsolatedKoinContext.koin.get<GetDownloadLinkLogsUseCase>()
        )
    }
    // A single, unlike DownloadConversationViewModel, even though both take the same use case.
    single {
        DownloadPreviewViewModel(
            MyIsolatedKoinContext.koin.get<GetDownloadLinkLogsUseCase>()
        )
    }
    factory {
        SettingViewModel(
            MyIsolatedKoinContext.koin.get<DeleteLogUseCase>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>()
        )
    }
    // Kept as one shared instance. Both CacheSettings arguments are resolved from the same type
    // binding.
    single {
        MainScreenViewModel(
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>(),
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<ChatManager>()
        )
    }
    // A new instance on every lookup, the same as SettingViewModel.
    factory {
        LanguageViewModel(
            MyIsolatedKoinContext.koin.get<CacheSettings>(),
            MyIsolatedKoinContext.koin.get<SettingsEventsFlow>()
        )
    }
}
