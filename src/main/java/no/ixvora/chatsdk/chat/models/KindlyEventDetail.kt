/*
 * Models event payloads as a sealed set of variants, so a when over KindlyEventDetail can be
 * exhaustive with no else branch.
 */
package no.ixvora.chatsdk.chat.models

sealed class KindlyEventDetail {
    data class State(val state: KindlyEventState) : KindlyEventDetail()
    data class Load(val settings: KindlyEventSettings) : KindlyEventDetail()
    data class UI(val action: KindlyEventUIAction) : KindlyEventDetail()
    data class Message(
        val newMessage: KindlyEventMessage,
        val chatLog: List<KindlyEventMessage>
    ) : KindlyEventDetail()
    /**
     * buttonType is a plain String, so no fixed set of allowed values is enforced here.
     */
    data class ButtonClick(
        val button: KindlyEventButton,
        val buttonType: String,
        val chatLog: List<KindlyEventMessage>,
        val lastMessage: KindlyEventMessage
    ) : KindlyEventDetail()
    data class GlobalIcon(val action: KindlyEventGlobalIcon) : KindlyEventDetail()
}
