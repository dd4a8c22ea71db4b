/*
 * A callback that triggers a dialogue by its ID, but only when greeting params exist and an ID was
 * given; otherwise it does nothing.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

internal class ConnectSdkTriggerAction(
    private val triggerDialogueId: String?,
    private val sdk: ChatKindlySDK,
) : () -> Unit {
    override fun invoke() {
        if (LifecycleVars.hasGreetingParams && triggerDialogueId != null) {
            sdk.triggerDialogue(triggerDialogueId)
        }
    }
}
