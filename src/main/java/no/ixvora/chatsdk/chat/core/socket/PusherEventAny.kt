package no.ixvora.chatsdk.chat.core.socket

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Transport-aligned Pusher event model.
 * - `data` is payload-agnostic (JsonElement)
 */
@Serializable
internal data class PusherEventAny(
    val event: String,
    val data: JsonElement? = null,
    val channel: String
)
