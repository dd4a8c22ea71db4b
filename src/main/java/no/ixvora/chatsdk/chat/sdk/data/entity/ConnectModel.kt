/*
 * Carries a connect context, defaulting to LifecycleVars.kindlyContext as read when each instance
 * is built.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

data class ConnectModel(
    val context: Map<String, String>? = LifecycleVars.kindlyContext
)
