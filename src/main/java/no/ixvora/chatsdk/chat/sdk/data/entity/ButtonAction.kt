/*
 * Pairs a pressed button with its chat message, with fixed defaults for temporaryId and version
 * and an optional context map.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

data class ButtonAction(
    val button: ButtonDataSDK,
    val chatMessage: MessageData,
    val temporaryId: String? = "709a5ba6-7d7c-484d-98d4-57488917abf1",
    val version: String = "2.36.1",
    @SerializedName("new_context")
    val newContext: Map<String, String>? = LifecycleVars.kindlyContext
)
