/*
 * Logs each message action response under the view model's tag, and can be passed anywhere a
 * callback taking the response is expected.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse

internal class ButtonClickLogger(
    private val model: ChatViewModel,
) : (MessageActionResponse) -> Unit {

    override fun invoke(it: MessageActionResponse) {
        Logger.log(model.tag, "buttonClick $it")
    }
}
