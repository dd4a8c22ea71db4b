package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.common.emailTo
import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.presentation.actions.ChatActions
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

private const val TAG = "BotButtonActions"
private const val PREFIX_TEL = "tel:"

// Unknown button types log a warning and take no action.

/**
 * Central dispatcher for all bot message button taps.
 *
 * @param collectedContext Optional form data forwarded with a `submit` button; ignored when empty.
 * @param onRequestFilePicker Callback for `upload_attachment`.
 * @param onRequestDeleteConfirmation Callback for `privacy_delete`.
 */
fun handleBotButtonTap(
    button: ButtonChat,
    message: MessageChat,
    ctx: Context,
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    collectedContext: Map<String, String>? = null,
    onRequestFilePicker: () -> Unit = {},
    onRequestDeleteConfirmation: () -> Unit = {}
) {
    when (button.buttonType) {
        "link" -> {
            // Delegate to LinkHandler
            button.value?.let { LinkHandler.openLink(ctx, it) }
        }
        "email" -> {
            // The veto check sees the full mailto URI, while emailTo receives the bare address.
            val uri = "mailto:${button.value}"

            // The consumer may veto the link before the email is composed
            val shouldHandle = LifecycleVars.kindlyInterface
                ?.shouldHandleLink(uri) != false

            // With no kindlyInterface registered the check yields null, which counts as allowed;
            // only an explicit false blocks the email.
            if (shouldHandle) {
                ctx.emailTo(button.value.toString())
            }
        }
        "phone" -> {
            val uri = "$PREFIX_TEL${button.value}"

            // The consumer may veto the link before the dialer is opened
            val shouldHandle = LifecycleVars.kindlyInterface
                ?.shouldHandleLink(uri) != false
            // Same rule as email: only an explicit false from shouldHandleLink stops the dialer.
            if (shouldHandle) {
                // ACTION_DIAL only pre-fills the number in the dialer; the user still places the
                // call, so no call permission is needed.
                Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse(uri)
                }.also { ctx.startActivity(it) }
            }
        }
        "submit" -> {
            // Forward collected form data, or none when it is empty
            val context = collectedContext?.takeIf { it.isNotEmpty() }
            viewModel.buttonClick(message, button, context)
        }
        "dialogue_trigger", "quick_reply" -> {
            // Both types share the click path, but only quick replies are counted in metrics.
            if (button.buttonType == "quick_reply") {
                // Track quick reply button clicks
                MetricsService.sendEvent(MetricKeys.CHAT_QUICK_REPLY_CLICKED, labels = mapOf("button_type" to "quick_reply"))
            }
            viewModel.buttonClick(message, button)
        }
        "upload_attachment" -> onRequestFilePicker()
        "takeover_request" -> {
            // Request a human agent before passing the button on
            viewModel.handoverClick()
            viewModel.buttonClick(message, button)
        }
        "end_chat" -> ChatKindlySDK.endChat()
        "abort_followup" -> viewModel.buttonClick(message, button)
        "privacy_export" -> scope.launch { ChatActions.exportChat(Format.html) }
        "privacy_delete" -> onRequestDeleteConfirmation()
        else -> Logger.log(
            LogLevelEnum.WARNING,
            TAG,
            "Unhandled button_type '${button.buttonType}' on button '${button.label}' - no action taken"
        )
    }
}
