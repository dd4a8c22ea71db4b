/*
 * Starts a conversation export in the chosen format and publishes its progress as states for the
 * screen. A download first emits a UI analytics event, then sets the loading state. It then runs
 * the use case on the main dispatcher. On a result it opens the system share sheet with the
 * returned text and publishes the loaded state. Otherwise it publishes the error state.
 */
package no.ixvora.chatsdk.chat.presentation.downloadscreen

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.downloadscreen.DownloadConversationUI.DefaultState
import no.ixvora.chatsdk.chat.presentation.downloadscreen.DownloadConversationUI.ErrorState
import no.ixvora.chatsdk.chat.presentation.downloadscreen.DownloadConversationUI.LoadedState
import no.ixvora.chatsdk.chat.presentation.downloadscreen.DownloadConversationUI.LoadingState
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.Format
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class DownloadConversationViewModel(
    private val downloadChatUseCase: GetDownloadLinkLogsUseCase,
) : ViewModel(), KoinComponent {
    /**
     * Starts at DefaultState and moves to LoadingState on each download, then to LoadedState or
     * ErrorState; callers can also replace it because it is a public var.
     */
    var stateFlow: MutableStateFlow<DownloadConversationUI> = MutableStateFlow(DefaultState)

    /**
     * Points this component's Koin lookups at the isolated SDK container instead of the global
     * Koin instance.
     */
    override fun getKoin(): Koin = MyIsolatedKoinContext.koin

    /**
     * Any exception while resolving the session or emitting the event is only logged, so the
     * download below runs even when analytics fails.
     */
    fun downloadConversation(type: Format) {
        // Emit KINDLY UI Event for the download action
        try {
            val session: Session =
                MyIsolatedKoinContext.koin.scopeRegistry.rootScope.get(Session::class, null, null)
            // A session without a chat id is reported with an empty string as both the event's id
            // and its sessionId.
            val chatId = session.chatId ?: ""

            // The timestamp is in seconds as a Double, so 1500 ms becomes 1.5.
            val kindlyEventAction =
                KindlyEventUIAction(
                    KindlyUIActionType.DOWNLOAD_CHAT,
                    "user",
                    chatId,
                    mapOf(
                        "timestamp" to System.currentTimeMillis() / 1000.0,
                        "sessionId" to chatId,
                        "format" to type.name,
                    ),
                )

            Logger.log(
                LogLevelEnum.VERBOSE,
                "DownloadConversationViewModel",
                "about to emit download chat UI event",
            )
            KindlyEventManager.emitUI(kindlyEventAction)
            Logger.log(
                LogLevelEnum.VERBOSE,
                "DownloadConversationViewModel",
                "download chat UI event emitted successfully",
            )
        } catch (e: Exception) {
            Logger.log(
                LogLevelEnum.ERROR,
                "DownloadConversationViewModel",
                "error in download chat UI event emission: ${e.message}",
            )
        }

        // Set synchronously, so observers see loading before the use case starts.
        stateFlow.value = LoadingState
        viewModelScope.launch(Dispatchers.Main) {
            // The first lambda gets a pair whose first value is the file path and whose second is
            // the text to share. The second lambda covers every other outcome and sets ErrorState.
            downloadChatUseCase.run(type).fold(
                {
                    val sendIntent =
                        Intent().apply {
                            action = Intent.ACTION_SEND
                            this.type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, it.second)
                        }
                    val shareIntent = Intent.createChooser(sendIntent, "Choose Way to share")
                    // If no main activity is registered, no chooser appears, but the state still
                    // becomes LoadedState.
                    LifecycleVars.mainActivity?.startActivity(shareIntent)
                    // The loaded state is emitted in a new coroutine launched after the chooser is
                    // started, so the share sheet is requested before observers receive the
                    // result.
                    viewModelScope.launch(Dispatchers.Main) {
                        stateFlow.emit(LoadedState(pathToFile = it.first, type, it.second))
                    }
                },
                { stateFlow.value = ErrorState },
            )
        }
    }
}
