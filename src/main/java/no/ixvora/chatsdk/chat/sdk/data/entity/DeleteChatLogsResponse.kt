/*
 * Carries the single deleted flag from the reply to deleting chat logs.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

data class DeleteChatLogsResponse(
    val deleted: Boolean,
)
