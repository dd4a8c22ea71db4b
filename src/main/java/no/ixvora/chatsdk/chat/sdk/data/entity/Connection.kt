/*
 * Bundles a bot with its token and chat id in one immutable value.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

data class Connection(
    val bot: BotModel,
    val token: String,
    val chatId: String
)
