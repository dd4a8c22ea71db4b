/*
 * Payload for an agent's typing stop; its only field, placeholder, defaults to null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import androidx.annotation.Keep

@Keep
data class AgentStoppedTypingDTO(
    val placeholder: String? = null
)
