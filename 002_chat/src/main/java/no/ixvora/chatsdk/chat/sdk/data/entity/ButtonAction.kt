/*
 * Serializable payload pairing a pressed button with its chat message, plus an optional temporary
 * id, a version string and a context map.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

/**
 * When no newContext is passed, it takes LifecycleVars.kindlyContext as read at the moment each
 * instance is built.
 */
@Serializable
internal data class ButtonAction (
    val button: ButtonDataSDK,
    val chatMessage: MessageData,
    val temporaryId: String? = null,
    val version: String = "2.36.1",
    @SerialName("new_context") val newContext: Map<String, String>? = LifecycleVars.kindlyContext)
